/*
 * Runs a radio-style audio screen: it gets a playlist, shows it in a RecyclerView, and hands
 * playback to a bound AudioService, then follows that service through local broadcasts. onCreate
 * either builds the playlist straight from resource arrays or asks the playlist manager service to
 * load or expand it. The PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts then swap the delivered
 * playlist in, sync it with the service and redraw the list. onStart binds the audio service and
 * registers three receivers, and onStop undoes each of these, so the two methods must stay paired.
 * Menu, button and context-menu actions mostly send intents to the audio, cache, ringtone and
 * playlist services rather than touching media directly.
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
 * The activity is its own click listener for the player buttons and its own row-click and
 * context-menu listener for the playlist adapter created in refreshTrackList. Row taps therefore
 * arrive in onItemClick and long presses in onCreateItemContextMenu, whose menu entries come back
 * through onContextItemSelected.
 */
public class Radio249441 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * -1 means not yet resolved; onCreate fills it from DisplayUtils, and both share actions use
     * it to build the fallback station-name text when a track yields no share text.
     */
    int stationId = -1;
    private static boolean defaultVisible = true;
    /**
     * Shared by all instances of the screen; isParentReachable asks it whether the current theme
     * matches the material theme name.
     */
    private static AndromoActivity.ThemeHelper themeChecker = new AndromoActivity.ThemeHelper();

    private MenuItem refreshMenuItem;
    /**
     * The sound group (1 ringtone, 2 notification, 3 alarm) and the chosen track index, kept while
     * the user passes through the confirmation dialogs, the system settings page and the
     * permission prompt. -1 in both means nothing is pending, and the paths that finish or drop a
     * request set both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Because bindService
     * completes asynchronously after onStart, nearly every playback action checks it for null
     * before sending an intent to the service.
     */
    private AudioService audioService;
    /**
     * Set only by cacheConnection. Actions that need the cache either call it directly when it is
     * set or send an equivalent start-service intent to AudioCacheService when it is not.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each receiver field is filled and registered in onStart only when it is null, and
     * unregistered and set back to null in onStop, so a non-null field means the receiver is
     * currently registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop so a reconciliation pass does not outlive the visible
     * screen.
     */
    private PlaylistCacheTask cacheTask;
    private CacheStatusListener loader;
    /**
     * Obtained in onCreate, which runs before onStart registers the receivers through it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The list the screen shows. It is replaced wholesale when the playlist manager reports a load
     * or expansion, and it can be swapped for the service's own instance in onServiceConnected
     * when the two match, so the screen and the service then share one object.
     */
    private Playlist playlist;
    /**
     * The last text passed to setTrackTitle. It is saved in the instance state, restored in
     * onCreate, and compared with the no-track string to decide whether a stop or a now-playing
     * change blanks the title.
     */
    private String statusText;
    /**
     * Defaults kept until applyToolbarColors replaces them with colours from the toolbar theme or
     * from the swatch passed to onToolbarSwatchReady.
     */
    private int textColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    /**
     * True from the moment bindService is called until onStop, whether or not the connection has
     * arrived. onStart uses it to avoid a second bind, and onStop uses it to unbind a bind that is
     * still pending.
     */
    private boolean serviceBindRequested = false;
    private boolean configChanging;

    /**
     * All three travel through the saved instance state: whether the playlist is fed by the
     * manager service, whether the refresh action belongs in the menu, and whether the refresh
     * spinner must start as soon as the menu item exists.
     */
    private boolean playlistExpandable, needRefreshAction, progressWhenReady;
    /**
     * Ringtone, notification and alarm actions start disabled and share starts enabled, so by
     * default the context menu offers only track info and share.
     */
    private boolean autoPlayPending, ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false, shareAllowed = true, shareMenuVisible = true;
    /**
     * Track index taken from the launch intent's AutoPlayTrack extra, -1 for none. When set it
     * wins over autoPlayPending, which plays track 0; both are consumed the first time a playlist
     * and a bound service are present together.
     */
    private int autoPlayTrack = -1;
    /**
     * Read and then flipped by the blink runnable on each tick. It starts false, so the first tick
     * hides the time label and the second shows it again.
     */
    private boolean titleVisible = false;
    private int toolbarColor;

    /**
     * Track-info dialog state. The strings are filled just before showDialog(2), read by
     * onPrepareDialog, and saved and restored with the instance state so the dialog can be rebuilt
     * after recreation with its text and scroll position.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    AudioItem trackInfoItem;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Holds the html passed to the live lookup's onError(String, int). isNewHtml compares a stream
     * uri against it before starting another lookup, and it is saved across recreation under the
     * LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * The running metadata lookup, kept so that cancelling the progress dialog and onDestroy can
     * cancel it. The callbacks clear it once they finish.
     */
    BackgroundLoadTask trackInfoTask;

    /**
     * Created with the activity, so it is bound to the main thread's looper; task callbacks post
     * to it so that removing and showing dialogs and changing the track-info fields happen on the
     * UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read once in onCreate; -1 until then or when no display is returned.
     */
    private int rotation = -1;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Created on first use by showToast and reused afterwards, so repeated shuffle and repeat
     * messages update one Toast instead of building a new one each time.
     */
    private Toast toast = null;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Started when this playlist's track is paused and stopped when it plays, prepares or stops.
     * Each tick toggles the time label between visible and invisible; stopBlinking puts it back to
     * visible afterwards.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        public final void run() {
            if (timeView != null) {
                timeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Receives the asynchronous result of the bindService calls made in onStart and playTrack, and
     * performs the first sync between this screen's playlist and the service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // serviceRef.get() may yield nothing, which is why the steps below still check
            // audioService for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Now that the service can be queried, the title, elapsed time and play or pause
            // button are brought up to date.
            refreshPlaybackUi();
            // A bind that finds this playlist paused starts the time label blinking, the same
            // reaction the Paused state broadcast triggers in AudioServiceReceiver.
            if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Three outcomes: a service with no tracks adopts this playlist; a service holding
                // a matching playlist keeps its own instance, which this screen then adopts; a
                // service busy with a different playlist is left alone.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // No playlist, service is stopped
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // Same playlist
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);

                    // Points the adapter at the service's instance, so the list and the service
                    // read the same object and its current index.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Autoplay can fire here or in refreshTrackList, whichever first has both the
                // playlist and the service, and as there only if the service is stopped, or paused
                // on another playlist. The flags are cleared right after, so it runs only once.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(servicePlaylist));
                // Example: a launch with AutoPlayTrack 4 while the service is paused on another
                // playlist gives mayAutoPlay true, so track 4 starts; had the service been
                // playing, nothing would play but the flags would still be cleared.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Connecting loads the cache index named audio_cache.dat first and then merges and
            // deletes this screen's own cache file, in that order.
            audioCacheService.startLoading("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio249441_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The loader reference is dropped together with the cache service it listened to.
            loader = null;
        }
    };

    /**
     * The SAVE intent carries only the file name, so the playlist itself is handed to the manager
     * through its static setCurrentPlaylist slot, which is filled before startService is called.
     */
    private void savePlaylist() {
        Intent intent = new Intent("id.pritafen.dangdutkoplooffline.Radio249441.PlaylistManager.action.SAVE", null, this, Radio249441_PlaylistManager.class);
        intent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME", "Radio249441_playlist.json");

        Radio249441_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Attaches or updates the adapter, scrolls back to the saved row, then runs any pending
     * autoplay if the service is already bound. Until onCreate has created the RecyclerView it
     * does nothing, and without a playlist or service the autoplay step waits for
     * onServiceConnected.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            // View not ready
        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter == null) {
                // The first call creates the adapter with this activity as row-click and
                // context-menu listener and with the radio row layout; later calls only swap its
                // playlist.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio249441));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
				
				if (playlistAdapter != null)
                	playlistAdapter.setPlaylist(playlist);
            }

			// listIndex is written by savePlaybackState, so coming back to the screen scrolls to
			// the first fully visible row seen before; 0 when nothing was saved yet.
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

			if (preferences != null) {
	            int newPosition = preferences.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(newPosition);
                }
            }
            if ((playlist == null) || (audioService == null)) {
                // View not ready
            } else {
                // Example: autoPlayTrack 2 with a stopped service plays track 2 and clears both
                // flags; with the service already playing this same playlist, nothing plays, but
                // the flags are cleared all the same so a later call cannot fire.
                if (autoPlayTrack >= 0) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.matches(servicePlaylist);

                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.matches(servicePlaylist);

                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * A named preferences file kept apart from getPreferences, which holds the scroll position and
     * the playback snapshot; the shuffle and repeat settings live here.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("id.pritafen.dangdutkoplooffline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored PLAYLIST_MODE name, defaulting to SEQUENTIAL. The fallbacks to this
     * playlist's order, then the service's order, then SEQUENTIAL apply only when no preferences
     * object comes back. A stored name that matches no constant makes valueOf throw.
     */
    private Playlist.PlaylistOrder getPlaylistMode() {
        Playlist.PlaylistOrder mode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            mode = Playlist.PlaylistOrder.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.order;
            } else {
                if (audioService != null) {
                    mode = audioService.getPlaylistOrder();
                } else {
                    mode = Playlist.PlaylistOrder.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Applies the order to this screen's playlist and to the service's playlist, which may be
     * different objects, then persists the name with a synchronous commit. A null or empty text
     * shows no toast, which is how the toolbar menu items stay silent while the shuffle indicator
     * announces the change.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder mode, String text) {
        if (playlist != null) {
            playlist.order = mode;
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.order = mode;
        }

        SharedPreferences preferences = getAppPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * Pushes the mode to the service and to this screen's playlist, then persists its name under
     * REPEAT_MODE, which the repeat indicator reads to choose the next step. As with
     * setPlaylistMode, a toast appears only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getAppPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio249441_activity_title);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Up navigation is offered only when the current theme matches the material theme name; any
     * other theme gets false.
     */
    @Override
    protected boolean isParentReachable() {
        boolean returnValue = false;

        if (themeChecker.matchesTheme(this, "material")) {
            returnValue = true;
        }

        return returnValue;
    }

    /**
     * Left empty, so leaving the screen with the Home button adds no behaviour here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * -1 in either argument means no colour: a -1 background leaves the control bar unchanged, and
     * a -1 foreground makes applyToolbarColors fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int foreground) {
        if (background != -1) {
            toolbarColor = background;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(foreground);
    }

    /**
     * Decides the text colour from the argument or, for -1, from the toolbar theme's primary
     * colour, derives the tint from the theme's accent with the text colour as its default, and
     * then tints the play, pause and stop icons and colours the title and time labels.
     */
    private void applyToolbarColors(int color) {
        int resourceId = -1;

        // When the toolbar theme attribute does not resolve (id 0), textColor keeps its previous
        // value, which starts as the field default.
        if (color == -1) {
            resourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (resourceId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resourceId));
                textColor = color;
            }
        } else {
            textColor = color;
        }
        // Change colors of the rest of the toolbar
        tintColor = textColor;
        resourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (resourceId != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resourceId), textColor);
        }
        // Change colors of the player controls and labels
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Yields radio_event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Before Android M there is no per-app write-settings grant, so the check counts as passed.
     */
    private boolean canWriteSettings() {
        boolean returnValue = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            returnValue = Settings.System.canWrite(Radio249441.this);
        }

        return returnValue;
    }

    /**
     * Devices reporting PHONE_TYPE_NONE get false, which hides the ringtone entry and blocks
     * setting a ringtone; a missing TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        boolean returnValue = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            returnValue = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return returnValue;
    }

    // Builds the share text: title with album, artist and year, followed by the uri when there is one.
    // With neither title nor uri it is empty, and the callers share the station name instead.
    private String getShareText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Example: title Song with album A and year 1999 but no artist gives Song (A,
                // 1999); title Song with only artist B gives Song (B); title Song with only year
                // 1999 gives Song (1999).
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";

                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items get their uri after a space; the title is non-empty in this branch,
                // so the spaced form is the one used.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                text = item.uri;
            }
        }

        // The text is wrapped in the listening_to format string; an empty result is returned as
        // empty so each caller can share the station name instead.
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    /**
     * The item id carries the track index and the group id the action: 1 to 3 set sounds, 4
     * shares, 6 shows track info, 11 to 13 download-and-play, cache or cancel, 14 to 19 play,
     * pause, stop, reset or delete. Id -1 and unknown groups go to the base class. Handled groups
     * return true even when a guard such as ringtoneAllowed skipped the work.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean returnValue = true;

        int selectedIndex = item.getItemId();

        if (selectedIndex == -1) {
            returnValue = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case 1: {
                    // Ringtone
                    if (ringtoneAllowed) {
                        // With the system write-settings grant the storage-permission step follows
                        // at once; without it the user is sent to the settings page first and the
                        // request resumes in onActivityResult.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, selectedIndex);
                        } else {
                            requestWriteSettingsPermission(1, selectedIndex);
                        }
                    }
                    break;
                }
                case 2: {
                    // Notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, selectedIndex);
                        } else {
                            requestWriteSettingsPermission(2, selectedIndex);
                        }
                    }
                    break;
                }
                case 3: {
                    // Alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, selectedIndex);
                        } else {
                            requestWriteSettingsPermission(3, selectedIndex);
                        }
                    }
                    break;
                }
                case 4: {
                    // Share
                    if (shareAllowed) {
                        String name = "";
                        android.content.Intent intent = null;
                        boolean okay = true;

                        if (playlist != null) {
                            // The index comes from the menu item id set in
                            // onCreateItemContextMenu; a missing item shows an error toast instead
                            // of sharing.
                            AudioItem selectedItem = playlist.getItem(selectedIndex);

                            if (selectedItem != null) {
                                name = getShareText(selectedItem);
                                if (name.length() == 0) {
                                    // A track with neither title nor uri yields empty share text,
                                    // so the station name is shared instead.
                                    name = getString(R.string.listening_to, DisplayUtils.getStationName(this, stationId));
                                }
                                intent = new android.content.Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, name);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                okay = false;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            okay = false;
                        }

                        if ((intent != null) && okay) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 6: {
                    // Track info
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(selectedIndex);

                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            // Stored before showDialog(3) because onPrepareDialog reads
                            // trackInfoItem to choose and start the right metadata lookup.
                            trackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    // Download and play
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(selectedIndex);

                        if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            // A fresh request code per PendingIntent matters because getService
                            // with flags 0 returns an existing PendingIntent, with its old extras,
                            // when the intent differs only in extras and the code is reused.
                            int requestCode = IdGenerator.next();

                            // The PLAY intent is not sent now; it is wrapped in a PendingIntent
                            // and handed to the cache service together with the download request
                            // and its autoplay flag.
                            android.content.Intent playItemIntent = new android.content.Intent("id.pritafen.dangdutkoplooffline.audio.action.PLAY", null, this, AudioService.class);
                            playItemIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.TRACK_INDEX", selectedIndex);
                            playItemIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                playItemIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.PLAYLIST_ID", playlist.id);
                            }
                            playItemIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.PLAYLIST_MANAGER_PREFIX", Radio249441_PlaylistManager.getActionPrefix());
                            if ((selectedItem.title != null) && (selectedItem.title.isEmpty() == false)) {
                                playItemIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.TITLE", selectedItem.title);
                            }
                            android.content.Intent loadPlaylist = Radio249441_PlaylistManager.createLoadIntent(this, "Radio249441_playlist.json");

                            // A second PendingIntent, with its own id, lets whoever fires the play
                            // intent also reload this screen's saved playlist by file name.
                            playItemIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylist, 0));

                            android.app.PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playItemIntent, 0);

                            if (autoPlayIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                returnValue = true;
                            } else {
                                // A bound cache service is called directly; otherwise the same
                                // request travels as a DOWNLOAD start intent carrying the uri, the
                                // autoplay flag and the PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(selectedItem.uri, false, true, autoPlayIntent);
                                } else {
                                    android.content.Intent intent = new android.content.Intent("id.pritafen.dangdutkoplooffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("id.pritafen.dangdutkoplooffline.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("id.pritafen.dangdutkoplooffline.extra.AUTOPLAY", true);
                                    intent.putExtra("id.pritafen.dangdutkoplooffline.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    // Cache
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(selectedIndex);

                        // Live streams and items that are not cacheable are ignored without a
                        // message.
                        if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(selectedItem.uri);
                            } else {
                                android.content.Intent intent = new android.content.Intent("id.pritafen.dangdutkoplooffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("id.pritafen.dangdutkoplooffline.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("id.pritafen.dangdutkoplooffline.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancel download
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem selectedItem = playlist.getItem(selectedIndex);

                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                }
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing; for any other row the menu choice does nothing.
                case 16: {
                    // Pause (playlist item)
                    if ((audioService != null) && (playlist != null)
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);

                        android.content.Intent intent = new android.content.Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    // Stop (playlist item)
                    if ((audioService != null) && (playlist != null)
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);

                        android.content.Intent intent = new android.content.Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
                    break;
                }
                case 14:
                case 15: {
                    // Play
                    playTrack(selectedIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 18: {
                    // Reset
                    boolean reset = false;

                    // For the current track of the playing list the player seeks to 0 and, when
                    // the cache service is bound, the saved position is zeroed; any other row only
                    // has its saved position zeroed, which needs the cache service. The list is
                    // redrawn after any reset.
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrentTrack = playlist.matches(audioService.getPlaylist());
                        if (isCurrentTrack && playlist.isCurrentIndex(selectedIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUri(selectedIndex), 0);
                            }
                            reset = true;
                        } else if (audioCacheService != null) {
                            // Not the current playlist or not playable
                            audioCacheService.updateProgress(playlist.getUri(selectedIndex), 0);
                            reset = true;
                        }

                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    // Delete download
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(selectedIndex);

                        if (selectedItem == null) {
                            // Nothing to delete
                        } else if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            android.content.Intent intent = new android.content.Intent("id.pritafen.dangdutkoplooffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("id.pritafen.dangdutkoplooffline.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                }
                default: {
                    returnValue = super.onContextItemSelected(item);
                    break;
                }
            }
        }

        return returnValue;
    }

    /**
     * Records the pending request, then asks for confirmation. OK opens the system write-settings
     * page for this package with request code 50, handled in onActivityResult; the Cancel button
     * shares the same listener and lands in its default branch, and back or an outside tap reaches
     * the cancel listener, both of which clear the pending state.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int selectedIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = selectedIndex;

        DialogInterface.OnClickListener okayListener = new DialogInterface.OnClickListener () {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Show settings
                        android.content.Intent settingsIntent = new android.content.Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:id.pritafen.dangdutkoplooffline"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                }
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), okayListener, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            });
    }

    /**
     * The second gate, storage write permission. When it is held, the sound is set at once from
     * the pending fields and the pending state is cleared. When it is not, a rationale dialog or a
     * direct request follows, using 1, 2 or 3 as request code, and onRequestPermissionsResult
     * continues from there.
     */
    private void setRingtoneWithPermission(int requestCode, int selectedIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = selectedIndex;

        // pendingRequestCode was just set to requestCode, so the switch below dispatches on the
        // caller's sound group.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))  {
                // Show an explanation to the user first
                DialogInterface.OnClickListener okayListener = new DialogInterface.OnClickListener () {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Set ringtone, notification or alarm
                                ActivityCompat.requestPermissions(Radio249441.this,
                                                                  new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                  pendingRequestCode);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), okayListener, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission
                ActivityCompat.requestPermissions(this,
                                                  new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                  requestCode);
            }
        } else {
            // Permission already granted
            switch (pendingRequestCode) {
                case 1: {
                    setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Request codes 1 to 3 match the sound groups used by the context menu; the track index comes
     * from pendingRingtoneType. An empty grantResults array, as for an interrupted request, counts
     * as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Ringtone
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // Notification
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // Alarm sound
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Reached after every result, granted or not, so a pending request never survives this
        // callback.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Code 50 is the write-settings page. The grant is checked again instead of reading
     * resultCode, and a granted return re-enters setRingtoneWithPermission to pass the storage
     * gate with the remembered group and index.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent resultData) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Permission granted
                if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * A null uri gives false; otherwise true unless it equals the last html recorded by a failed
     * live lookup.
     */
    private boolean isNewHtml(String html) {
        boolean returnValue = false;

        if (html != null) {
            returnValue = !html.equals(lastBadHtml);
        }

        return returnValue;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Keys written here must match those read back in onCreate, including LastBad7Html. The scroll
     * position is taken from the live dialog view only while the info dialog is showing; otherwise
     * the last stored value is written by the lines below.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Only calls super; all restoring is done in onCreate from the same bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Inflates the radio controls, wires the buttons and list, restores saved state, decides on
     * autoplay, then either asks the manager for the playlist or builds it directly from resource
     * arrays, and finally applies theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio249441_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With -1 the inflated root keeps the id from the radio_controls layout instead of
            // taking one from the stub.
            stub.setInflatedId(-1);
            View view = stub.inflate();

            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The fields are filled only if still empty, and a control missing from the inflated
        // layout is simply left without a listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
		
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once; a value already set is kept.
        if (stationId == -1) {
            stationId = DisplayUtils.getStationId(this);
        }
        // This local copy hides the field of the same name. It ends up true when the dialog was
        // showing or a lookup was in progress, and together with the field it forces a maximum age
        // of 0 when the playlist is loaded below.
        boolean showingTrackInfo = false;

        // The activity is being recreated?
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Puts the last title back on screen at once, before any service connection exists.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        android.content.Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay is armed only for a fresh launch that did not come from the notification;
        // recreation or a notification tap just shows the current state. Example: a fresh launch
        // with AutoPlayTrack 2 plays track 2 once the playlist and the service are both ready.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // If the manager is already loading or expanding, its broadcast will deliver the playlist,
        // so no new request is sent here.
        if (!Radio249441_PlaylistManager.isLoadingOrExpanding(this)) {
            // Not loading or expanding
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio249441_track_types, R.array.Radio249441_track_files);
            if (playlistExpandable) {
                // Playlist must be loaded from cache or expanded
                needRefreshAction = true;

                boolean alwaysExpand = this.showingTrackInfo || showingTrackInfo;

                // 86400000 ms is 24 hours. If the manager cannot load a saved copy it broadcasts
                // PLAYLIST_NOT_LOADED, and the receiver then starts an expansion.
                loadPlaylist(alwaysExpand ? 0L : 86400000L);
            } else {
                // This playlist doesn't contain urls, so it is built directly from the resources
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

                // The same key is used by expandPlaylist, so both paths describe one playlist.
                playlistBuilder.key = "Radio249441/radio_playlist_888270_677140_249441";

                Playlist.PlaylistBuilder trackBuilder = playlistBuilder.addTracks(this, R.array.Radio249441_track_files,
                        R.array.Radio249441_track_titles, R.array.Radio249441_track_descriptions,
                        R.array.Radio249441_track_types);

                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Order comes from the stored preference, while repeat starts at OFF whatever
                // REPEAT_MODE holds.
                trackBuilder.order = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshTrackList();
            }
        } else {
            // Loading or expanding

            if (savedInstanceState == null) {
                // On a fresh launch the refresh flags are recomputed; on recreation they were
                // already restored from the bundle above.
                boolean plsFileSupported = Playlist.isExpandable(this, R.array.Radio249441_track_types, R.array.Radio249441_track_files);

                needRefreshAction = plsFileSupported;
                playlistExpandable = plsFileSupported;
            }
            // The spinner is started, or deferred until the menu item exists, while the manager is
            // still expanding.
            if (Radio249441_PlaylistManager.isExpanding(this)) {
                // Still expanding, so show the Refresh button spinning
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, layout);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }
        // Theme colours first; onToolbarSwatchReady may replace them later.
        applyToolbarColors(-1);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for ringtones, the device has telephony; each failed check
     * shows its own toast. When all pass, the item, the playlist's audio folder and the type go to
     * SetRingtoneService.
     */
    private void setRingtoneFromTrack(int index, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
            } else {
                AudioItem selectedItem = null;

                if (playlist.isValidIndex(index)) {
                    selectedItem = playlist.getItem(index);
                }

                if (selectedItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, android.widget.Toast.LENGTH_LONG).show();
                } else {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), android.widget.Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, android.widget.Toast.LENGTH_LONG).show();
                        } else {
                            android.content.Intent intent = new android.content.Intent(this, SetRingtoneService.class);

                            intent.putExtra("id.pritafen.dangdutkoplooffline.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("id.pritafen.dangdutkoplooffline.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                            intent.putExtra("id.pritafen.dangdutkoplooffline.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Values 1, 2 and 4 match RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM,
     * the only types setRingtoneFromTrack receives; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case 1: {
                return getString(R.string.ringtone);
            }
            case 2: {
                return getString(R.string.notification_sound);
            }
            case 4: {
                return getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
    }

    /**
     * Dialog 2 shows track details and dialog 3 is the indeterminate progress shown while metadata
     * loads. Managed dialogs are created once and cached, so content that changes per showing is
     * filled in onPrepareDialog, and removeDialog(3) discards the cached progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog returnValue = null;

        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);

                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                returnValue = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                        public final void onClick(android.content.DialogInterface dialog, int which) {
                            // Closing with OK or by cancelling clears the flag, so
                            // onSaveInstanceState stops recording the dialog as showing.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                        public final void onCancel(android.content.DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            }
            case 3: {
                ProgressDialog pleaseWait = new ProgressDialog(this);

                pleaseWait.setMessage(getString(R.string.getting_track_info));
                pleaseWait.setIndeterminate(true);
                pleaseWait.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Only a running lookup is cancelled; its item is dropped and the progress
                        // dialog discarded so the next showDialog(3) builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                returnValue = pleaseWait;
                break;
            }
            default: {
                returnValue = super.onCreateDialog(id);
                break;
            }
        }

        return returnValue;
    }

    // Shows the heading, line and text of one track info section only when it has a value
    private void setTrackInfoField(int headingId, int lineId, int textId, String value) {
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView text = (TextView)trackInfoView.findViewById(textId);
        // An empty string counts as no value, so the empty artist, album and year set for live
        // streams hide those sections.
        boolean hasValue = (value != null) && (value.length() > 0);

        if (heading != null) {
            heading.setVisibility(hasValue ? View.VISIBLE : View.GONE);
        }
        if (line != null) {
            line.setVisibility(hasValue ? View.VISIBLE : View.GONE);
        }
        if (text != null) {
            if (hasValue) {
                text.setText(value);
            }
            text.setVisibility(hasValue ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * For dialog 2 it fills the view from the trackInfo strings; for dialog 3 it starts the lookup
     * that later opens dialog 2. It runs on each showDialog, including the automatic re-show after
     * recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    // An empty or null title is replaced by the track_has_no_title text.
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                setTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                setTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                setTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                setTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                setTrackInfoField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)
                        && (trackInfoView.findViewById(R.id.description_text) != null)) {
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        // The scroll is posted so it runs after layout has measured the new text;
                        // a scroll set before layout may not take effect.
                        scrollView.post(new Runnable() {
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // No item to look up, as when a restored progress dialog outlived its item; the dialog
            // is removed on a later turn of the main loop instead of inside this callback.
            if (trackInfoItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            } else {
                if (trackInfoItem.type.isLiveStream()) {
                    // A stream uri equal to the last failing one skips the network lookup and
                    // shows the item's own fields at once.
                    if (isNewHtml(trackInfoItem.uri)) {
                        final AudioItem item = trackInfoItem;

                        LiveMetadataTask liveMetaDataTask = new LiveMetadataTask(new LiveMetadataTask.Callback () {
                            @Override
                            public void onCancel() {
                                trackInfoItem = null;
                                trackInfoTask = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public final void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onShoutcastInfo(ShoutcastInfo result) {
                                // Each outcome ends in showTrackInfo, which clears the task and
                                // swaps the progress dialog for the details dialog; the html
                                // variant only records its argument for isNewHtml.
                                showTrackInfo(item, result);
                            }

                            public void onError() {
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }

                            @Override
                            public void onError(String html, int code) {
                                lastBadHtml = html;
                            }
                        });

                        this.trackInfoTask = liveMetaDataTask;
                        liveMetaDataTask.execute(new String[]{ item.uri });
                    } else {
                        showTrackInfo(trackInfoItem, ShoutcastInfo.empty());
                    }
                } else {
                    final AudioItem item = trackInfoItem;
                    InfoCallback musicListener = new InfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo musicInfo) {
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public final void run() {
                                        removeDialog(3);

                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = item.album;
                                        trackInfoArtist = item.artist;
                                        trackInfoYear = item.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;

                                        showDialog(2);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(String url, int code) {
                        }
                    };

                    // Asset paths are prefixed with the playlist's audio folder when one is set;
                    // for example folder music and uri a.mp3 give music/a.mp3.
                    if (item.isAsset()) {
                        AssetMetadataTask musicTask = new AssetMetadataTask(new Radio249441TrackInfoCallback(this, item));

                        this.trackInfoTask = musicTask;

                        String assetFilename = "";

                        try {
                            assetFilename = item.uri;
                            String assetFolder = this.playlist.audioFolder;

                            if ((assetFolder != null) && ("".equals(assetFolder) == false)) {
                                assetFilename = assetFolder + "/" + assetFilename;
                            }
                            musicTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetFilename) });
                        } catch (IOException e) {
                            // When the asset cannot be opened, the details dialog opens with the
                            // item's own title, album, artist, year and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                // Back out of loading dialog
                                handler.post(new Runnable() {
                                    public final void run() {
                                        removeDialog(3);

                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = item.album;
                                        trackInfoArtist = item.artist;
                                        trackInfoYear = item.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;

                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset items are looked up by uri with the same callback type used
                        // for assets.
                        FileMetadataTask fileMetadataTask = new FileMetadataTask(new Radio249441TrackInfoCallback(this, item));

                        this.trackInfoTask = fileMetadataTask;
                        fileMetadataTask.execute(new String[]{ item.uri });
                    }
                }
            }
        }
    }

    /**
     * The scroll position and playback snapshot are saved on every pause, so they are current
     * whenever the screen is left.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, such as for an empty list, together
     * with this playlist's player state and current index, in the activity's own preferences;
     * refreshTrackList reads listIndex back.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            // View not ready
        } else {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor preferencesEditor = preferences.edit();

                if (preferencesEditor != null) {
                    preferencesEditor.putInt("listIndex", position);
                    if (playlist != null) {
                        preferencesEditor.putString("playerState", playlist.playerState.name());
                        preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    preferencesEditor.commit();
                }
            }
        }
    }

    /**
     * Coming back from the stopped state, a manager-fed playlist is refreshed according to the
     * manager's status: EXPANDED re-expands, SAVED reloads with the 24-hour limit, and other
     * statuses leave it alone. The ad reset happens only on this path.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Radio249441_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds the audio service once per start; serviceBindRequested prevents a second bind while
     * the first is pending. Then registers the three local receivers and refreshes the UI from any
     * service already known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (serviceBindRequested == false) {
                serviceBindRequested = true;

                Intent newIntent = new Intent("id.pritafen.dangdutkoplooffline.audio.action.START", null, this, AudioService.class);

                newIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.PLAYER_TYPE", 3);
                this.bindService(newIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioReceiver == null) {
            // These are local broadcasts, so the service has to send them through
            // LocalBroadcastManager for this receiver to see them.
            IntentFilter audioFilter = new IntentFilter("id.pritafen.dangdutkoplooffline.broadcast.STATE_CHANGED");

            audioFilter.addAction("id.pritafen.dangdutkoplooffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("id.pritafen.dangdutkoplooffline.broadcast.POSITION_CHANGED");
            audioFilter.addAction("id.pritafen.dangdutkoplooffline.broadcast.TRACK_CHANGED");
            audioFilter.addAction("id.pritafen.dangdutkoplooffline.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("id.pritafen.dangdutkoplooffline.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("id.pritafen.dangdutkoplooffline.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("id.pritafen.dangdutkoplooffline.Radio249441.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistFilter.addAction("id.pritafen.dangdutkoplooffline.Radio249441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("id.pritafen.dangdutkoplooffline.Radio249441.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("id.pritafen.dangdutkoplooffline.Radio249441.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("id.pritafen.dangdutkoplooffline.Radio249441.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Has an effect only when audioService is already set; otherwise onServiceConnected does
        // the same work when the bind completes.
        refreshPlaybackUi();
    }

    /**
     * Saves a manager-fed playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds, and unregisters the three receivers, mirroring onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio249441_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind is undone whether or not it has connected yet. The request flag is reset so the
        // next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            this.unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing titleView also makes the next refreshPlaybackUi reload the now-playing text,
        // since it sets the title only while titleView is null.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels any running lookup and drops the item and the service reference before the base
     * class tears down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        // A time display still blinking for a paused track stops with the screen.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Asks the manager to load the saved playlist file, accepting it only within the given age;
     * the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long millisecs) {
        Intent intent = new Intent("id.pritafen.dangdutkoplooffline.Radio249441.PlaylistManager.action.LOAD", null, this, Radio249441_PlaylistManager.class);

        intent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME", "Radio249441_playlist.json");
        intent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecs);

        startService(intent);
    }

    /**
     * Seeds the manager with a playlist built from the key, order and owner, passes the resource
     * array ids it expands from, and asks it to save the result. The outcome arrives as
     * PLAYLIST_EXPANDED or an ERROR broadcast, both of which stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("id.pritafen.dangdutkoplooffline.Radio249441.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio249441_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

        playlistBuilder.key = "Radio249441/radio_playlist_888270_677140_249441";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;

        playlistBuilder.order = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = getClass().getName();

        Radio249441_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249441_track_files);
        intent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249441_track_titles);
        intent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249441_track_descriptions);
        intent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249441_track_types);
        intent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME", "Radio249441_playlist.json");
        intent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Marks the index current, reads the item through the adapter, and only with a bound service
     * hands over the playlist and sends PLAY with the index. Example: index 5 with no adapter yet
     * moves the playlist's current index to 5 but plays nothing.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = null;

        if (playlistAdapter != null) {
            selectedItem = (AudioItem)playlistAdapter.getItem(trackIndex);
        }

        if ((selectedItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("id.pritafen.dangdutkoplooffline.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the title view makes refreshPlaybackUi fetch the new now-playing text.
            titleView = null;

            // If the connection is down, the play intent itself is reused as the bind intent, and
            // onServiceConnected refreshes the UI later.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * True only when a service is bound and its playlist matches this one; most UI updates and all
     * AudioServiceReceiver handling depend on it.
     */
    private boolean isPlayingPlaylist() {
        boolean servicePlaylist = (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());

        return servicePlaylist;
    }

    /**
     * False for a missing cache service or an empty name; otherwise it checks the cache service's
     * path for the file on disk.
     */
    private boolean cacheFileExists(String filename) {
        return (audioCacheService != null) && (filename != null) && (filename.length() > 0)
                && new File(audioCacheService.getCachedPath(filename)).exists();
    }

    // Keeps the current track of the service's playlist when the same playlist is reloaded
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service holds a different object that matches the new list, its current
                // track is carried over: the service's index is kept if it still points at the
                // playing item, otherwise the item is found in the new list by indexOf and then by
                // uri. A service playlist that does not match returns early and is left untouched.
                if (!servicePlaylist.isSameAs((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int serviceIndex = servicePlaylist.getCurrentIndex();

                    // Example: the service's list has index 3 current, but its item 3 is no longer
                    // the playing item; indexOf finds the playing item at 5 in the new list, so
                    // the new list becomes current at 5.
                    if ((serviceIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            serviceIndex = newPlaylist.indexOf(currentItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The new list takes the service's player state, so the row for the current track
                // reflects whether it is playing or paused.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Acts only for this playlist: it sets the title when titleView was cleared, shows the elapsed
     * time or 0:00 for a position of -1, starts the one-second progress tick when playing, and
     * swaps the play and pause buttons.
     */
    private void refreshPlaybackUi() {
        if ((audioService != null) && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getPosition();

                if (seekPosition == -1) {
                    setTimeText("0:00");
                } else {
                    setTimeText(TimeFormat.format(seekPosition));
                }

                boolean isPlaying = audioService.isPlaying();

                // progressRunnable reposts itself only while the service is playing, so the tick
                // ends by itself after pause or stop.
                if (isPlaying && (timeView != null)) {
                    timeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            boolean isPlaying = audioService.isPlaying();

            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Without a seek bar only the time label moves; with one the bar moves too. Each run reposts
     * itself one second later for as long as the service reports playing.
     */
    private Runnable progressRunnable = new Runnable() {
        public final void run() {
            if (audioService == null) {
            } else {
                if (seekBar == null) {
                    int position = audioService.getPosition();

                    if (position == -1) {
                        setTimeText("0:00");
                    } else {
                        setTimeText(TimeFormat.format(position));
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(this, 1000L);
                    }
                } else {
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share is pinned as an always-shown action. The refresh item is kept only for manager-fed
     * playlists, and a spinner requested before the menu existed is started here through
     * progressWhenReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean returnValue = true;
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                // The action button wasn't ready before, so start the animation now
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        returnValue = super.onCreateOptionsMenu(inflater, menu, false);

        return returnValue;
    }

    /**
     * Refresh saves the scroll position and re-expands the playlist. Share prefers the service's
     * now-playing text plus a remote uri, then the playlist's current item, then the station name.
     * Items left unhandled here go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                returnValue = true;
                break;
            }
            case R.id.share: {
                String name = "";

                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();

                    if ((title != null) && (title.length() > 0) && (title.equals(getString(R.string.no_track)) == false)) {
                        name = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    // Example: now-playing text X on a remote item with uri U gives the
                    // listening_to text for X, a space, then U.
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (name.length() > 0) {
                            // The title has already been established, so add a space separator
                            name = name + " ";
                        }
                        name = name + currentItem.uri;
                    }
                } else if ((playlist == null) || (playlist.getCurrentIndex() == -1)) {
                } else {
                    name = getShareText(playlist.getCurrentItem());
                }
                if (name.length() == 0) {
                    name = getString(R.string.listening_to, DisplayUtils.getStationName(this, stationId));
                }
                android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, name);
                startActivity(intent);
                returnValue = true;
                break;
            }
            // Shuffle items leave returnValue false, so the base class is also offered these items
            // after the mode changes.
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            }
            // Without a playlist the repeat items do nothing here and fall through to the base
            // class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    returnValue = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    returnValue = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    returnValue = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                returnValue = true;
                break;
            }
            // Stop is sent whether or not the service is on this playlist.
            case R.id.stop: {
                if (audioService != null) {
                    android.content.Intent intent = new android.content.Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                returnValue = true;
                break;
            }
        }

        if (returnValue == false) {
            if (super.onOptionsItemSelected(item)) {
                returnValue = true;
            }
        }

        return returnValue;
    }

    // The track-info callbacks' steps once the task is done: it and its item are let go, and the
    // dialog opens at the top.
    void hideProgressDialog() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Only resets the stored scroll position, so the next details dialog opens at the top.
     */
    void updateTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /**
     * Called from lookup callbacks. The fields are cleared at once, while the dialog swap and the
     * text changes are posted to the main thread, where the progress dialog is removed before the
     * details dialog opens.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);

                    String newLine = System.getProperty("line.separator");
                    boolean noInfo = false;

                    // Null and the shared empty instance both mean no metadata; the empty case is
                    // recognised by reference comparison.
                    if (info == null) {
                        noInfo = true;
                    } else if (info == ShoutcastInfo.empty()) {
                        noInfo = true;
                    }
                    if (noInfo) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A status of 0 shows offline; any other value shows online.
                        String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, new Object[]{ Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners) });
                        String peakListeners = getString(R.string.metadata_peak_listeners, new Object[]{ Integer.valueOf(info.peakListeners) });
                        String maxListeners = getString(R.string.metadata_max_listeners, new Object[]{ Integer.valueOf(info.maxListeners) });
                        String bitRate = getString(R.string.metadata_bitrate, new Object[]{ Integer.valueOf(info.bitrate) });

                        // Example: item Radio One with song title Hit gives Radio One, a blank
                        // line, then Hit; an empty song title leaves just Radio One.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast = status + newLine + currentListeners + newLine + peakListeners + newLine + maxListeners + newLine + bitRate;
                    }
                    // Live streams have no artist, album or year, so these are emptied and
                    // setTrackInfoField hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Without the menu item yet it only records the request, and onCreateOptionsMenu starts the
     * spinner once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears a deferred request, so a later menu creation does not start a spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The label is made visible afterwards because the blinker may have stopped while it was
     * hidden.
     */
    private void stopBlinking() {
        if ((blinkTimer != null) && (timeView != null)) {
            blinkTimer.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up if it has not been found yet, then zeroes it and the time label.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * statusText is updated even when no view is found, so the text still reaches the saved state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Looks the label up once and keeps it in the field.
     */
    private void setTimeText(String time) {
        if (timeView == null) {
            timeView = (TextView)findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(time);
        }
    }

    /**
     * OK and Cancel both go to okayListener, which tells them apart by its which argument; back or
     * an outside tap goes to cancelListener.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener okayListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(prompt)
               .setPositiveButton(android.R.string.ok, okayListener).setNegativeButton(android.R.string.cancel, okayListener)
               .setOnCancelListener((DialogInterface.OnCancelListener)cancelListener);

        android.support.v7.app.AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * Each entry uses the action as group and the track index as item id, which is how
     * onContextItemSelected decodes it. An invalid index adds nothing, and the ringtone entry also
     * needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int selectedIndex) {
        if ((playlist != null) && playlist.isValidIndex(selectedIndex)) {
            AudioItem item = playlist.getItem(selectedIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, selectedIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, selectedIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, selectedIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, selectedIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, selectedIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Play resumes at the playlist's current index, or 0 without a playlist. Pause and stop act on
     * whatever the service is doing. Prev and next move the service when it plays this playlist
     * and otherwise only move this playlist's index and redraw. The indicators toggle shuffle and
     * cycle repeat.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            if (view.getId() == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    android.content.Intent intent = new android.content.Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra("id.pritafen.dangdutkoplooffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("id.pritafen.dangdutkoplooffline.extra.PLAYER_TYPE", 3);

                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (view.getId() == R.id.pause) {
                if (audioService != null) {
                    android.content.Intent intent = new android.content.Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (view.getId() == R.id.stop) {
                if (audioService == null) {
                } else {
                    android.content.Intent intent = new android.content.Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (view.getId() == R.id.prev) {
                // isPlayingPlaylist being true guarantees audioService is set for the intents
                // below.
                if (isPlayingPlaylist()) {
                    android.content.Intent intent = new android.content.Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    // Only the local current index moves here; nothing plays until the user
                    // chooses Play.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (view.getId() == R.id.next) {
                if (isPlayingPlaylist()) {
                    android.content.Intent intent = new android.content.Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    playlist.next(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (view.getId() == R.id.indicator_shuffle) {
                // Any order other than SEQUENTIAL counts as on, so the toggle turns shuffle off.
                if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (view.getId() == R.id.indicator_repeat) {
                // The stored REPEAT_MODE decides the next step, not the playlist's field: OFF goes
                // to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF, each with its
                // own toast.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                SharedPreferences preferences = getAppPreferences();
                if (preferences != null) {
                    repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", repeatMode.name()));
                }
                String message = null;

                switch (repeatMode) {
                    case OFF: {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        break;
                    }
                    case ONE_TRACK: {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        break;
                    }
                }

                setRepeatMode(repeatMode, message);
            }
        }
    }

    /**
     * Brings each playlist item's cache record into line with the files on disk and with the
     * player's state, off the main thread, and has the list redrawn when anything changed. It
     * reads everything through host, so host must be set before execute.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Radio249441 host;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] urls) {
            Playlist currentPlaylist = host.playlist;
            boolean updated = false;

            if ((currentPlaylist != null) && (host.audioCacheService != null)) {
                // keepOffline decides whether downloaded files count as kept; autoDownload lets
                // queued rows start downloading during this pass.
                boolean keepOffline = CachePolicy.isCacheEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

                // Both loops stop early once the task is cancelled.
                if (host.audioService != null) {
                    // Service has started
                    boolean sameAsService = host.playlist.matches(host.audioService.getPlaylist());
                    // When another list is playing, currentItem is AudioItem.empty() and
                    // sameAsService is false, so the per-row player states below are not applied.
                    AudioItem currentItem = sameAsService ? host.audioService.getCurrentItem() : AudioItem.empty();

                    updated = false;
                    for (int i = 0, count = host.playlist.size(); (i < count) && (!isCancelled()); ++i) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean matches = item.isSameAs(currentItem);

                            if (host.audioCacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = host.audioCacheService.getItem(fromUri);

                                // A row flagged downloaded loses the flag when offline keeping is
                                // off or its file is gone; a row in the DOWNLOADED state without
                                // the flag is marked completed when its file exists and reset to
                                // NONE otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(keepOffline && host.cacheFileExists(cacheItem.fileName))) {
                                        host.audioCacheService.setItemCompleted(fromUri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepOffline && host.cacheFileExists(cacheItem.fileName)) {
                                        host.audioCacheService.setItemCompleted(fromUri, true);
                                    } else {
                                        // File vanished from cache
                                        host.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued rows start downloading when auto-download is on; rows
                                // still marked PLAYING or STREAMING that are not the service's
                                // current track are marked STOPPED.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        host.audioCacheService.downloadItem(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!sameAsService || !matches)) {
                                    // Stop playing
                                    host.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            if (sameAsService && matches) {
                                // Only set the state to playing or paused if this is the current track
                                if (host.audioService.isPlaying()) {
                                    boolean isStream = host.audioService.isStreaming();

                                    host.audioCacheService.setItemState(fromUri, isStream ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    updated = true;
                                } else if (host.audioService.isPaused()) {
                                    host.audioCacheService.setItemState(fromUri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Service has not started yet
                    updated = false;
                    // Without a service only the file checks run. Rows already consistent are
                    // skipped with continue, so updated becomes true only when some record
                    // actually changed.
                    for (int i = 0, count = host.playlist.size(); (i < count) && (!isCancelled()); ++i) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;

                            if (host.audioCacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = host.audioCacheService.getItem(fromUri);

                                if (cacheItem.downloaded) {
                                    if (keepOffline && host.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    host.audioCacheService.setItemCompleted(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepOffline && host.cacheFileExists(cacheItem.fileName)) {
                                        host.audioCacheService.setItemCompleted(fromUri, true);
                                    } else {
                                        // File vanished from cache
                                        host.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(updated);
        }

        /**
         * Runs on the main thread; a cancelled pass or one that changed nothing leaves the list
         * alone.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;

            if (!isCancelled()) {
                if (updated && (host.recyclerView != null)) {
                    RecyclerView.Adapter adapter = host.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Pause shows only while this playlist is the one playing; in every other case play shows. The
     * two buttons swap by visibility.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingAndActive = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingAndActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingAndActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Every broadcast is ignored while the service is absent or on another playlist. STATE_CHANGED
     * drives the buttons, blinking and progress and redraws the list; POSITION_CHANGED moves the
     * time and seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isPlaying = isPlayingPlaylist();

            if (!isPlaying) {
                // Intent is for another playlist
                return;
            }
            if ("id.pritafen.dangdutkoplooffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.STATE");
                intent.getIntExtra("id.pritafen.dangdutkoplooffline.extra.PLAYER_TYPE", 0);

                // The state name must match a PlayerState constant; valueOf throws otherwise.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // On stop the title is blanked unless it already shows the no-track text.
                        if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("id.pritafen.dangdutkoplooffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("id.pritafen.dangdutkoplooffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormat.format(position));
                } else {
                    int position = intent.getIntExtra("id.pritafen.dangdutkoplooffline.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormat.format(position));
                }
            } else if ("id.pritafen.dangdutkoplooffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String track = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no-track string. Non-empty text arriving while the
                // service is stopped is blanked unless the title currently shows the no-track text
                // or no title has been set yet.
                if ((track == null) || (track.length() == 0)) {
                    track = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped) && (statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                    track = "";
                }
                setTrackTitle(track);
            } else if ("id.pritafen.dangdutkoplooffline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("id.pritafen.dangdutkoplooffline.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered for RINGTONE_SET and ERROR; both branches are empty, so a result causes no change
     * on this screen.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist with repeat OFF and the stored
     * order, sync it with the service and redraw the list. LOADED also saves it back and refreshes
     * the playback UI and blinking, while EXPANDED stops the spinner. NOT_LOADED starts an
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("id.pritafen.dangdutkoplooffline.Radio249441.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated against the old playlist before it is replaced: true when a service
                // exists and has no playlist or matches the old one, so the service then receives
                // the new instance as well.
                boolean sameAsService = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder mode = getPlaylistMode();

                Playlist localPlaylist = Radio249441_PlaylistManager.getCurrentPlaylist();

                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = mode;
                    // Syncing before refreshTrackList lets the redrawn rows already show the
                    // service's current track.
                    syncWithServicePlaylist(playlist);

                    refreshTrackList();
                    savePlaylist();

                    if (sameAsService) {
                        // Make sure the same playlist in the current display doesn't have its own instance
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();

                    if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("id.pritafen.dangdutkoplooffline.Radio249441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("id.pritafen.dangdutkoplooffline.Radio249441.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameAsService = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder playlistOrder = getPlaylistMode();
                Playlist localPlaylist = Radio249441_PlaylistManager.getCurrentPlaylist();

                if (localPlaylist != null) {
                    playlist = localPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;
                    syncWithServicePlaylist(playlist);

                    refreshTrackList();

                    if (sameAsService) {
                        // Make sure the same playlist in the current display doesn't have its own instance
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when no playlist came back, so the spinner never stays on after an
                // expansion reply.
                stopRefreshAnimation();
            } else if ("id.pritafen.dangdutkoplooffline.Radio249441.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("id.pritafen.dangdutkoplooffline.Radio249441.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // Only an expansion error needs a reaction, stopping the spinner; load and
                    // save errors change nothing here. A status name that matches no
                    // PlaylistStatus constant makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }
                    }
                }
            }
        }
    }
}
