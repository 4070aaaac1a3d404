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

public class Audio461012 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so all instances share it; isParentReachable asks it whether the current theme
     * matches "material".
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /**
     * File the playlist manager loads and saves the expanded playlist in. The same name goes into
     * the load, save, expand and play-now reload intents, so they all address one stored copy.
     */
    private static final String PLAYLIST_FILENAME = "Audio461012_playlist.json";
    /**
     * When the cache connection comes up, the cache service switches to the shared
     * "audio_cache.dat" and is then handed this name through mergeAndDelete.
     */
    private static final String CACHE_FILENAME = "Audio461012_cache.dat";
    /**
     * Extra set to true on every expand request that expandPlaylist sends.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "id.pritafen.dangdutkoplooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Preferences file read and written by getPrefs for the shuffle and repeat modes. It is
     * separate from getPreferences(MODE_PRIVATE), which holds the list position, player state and
     * current track.
     */
    private static final String PLAYER_PREFS_NAME = "id.pritafen.dangdutkoplooffline.AudioActivity";
    /**
     * PREF_LIST_POSITION, PREF_PLAYER_STATE and PREF_CURRENT_TRACK are written to the activity's
     * own preferences by savePreferences, while PREF_PLAYLIST_MODE and PREF_REPEAT_MODE go to the
     * PLAYER_PREFS_NAME file; a key read from the other file would always fall back to its
     * default.
     */
    private static final String PREF_LIST_POSITION = "listIndex";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Managed-dialog ids for showDialog, onCreateDialog and onPrepareDialog. DIALOG_GETTING_INFO
     * is an indeterminate spinner whose preparation starts the metadata fetch; DIALOG_TRACK_INFO
     * shows the fetched result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_INFO = 3;
    /**
     * Context menu group ids. onContextItemSelected switches on the group, while each item's id
     * carries the playlist position, so the action and the row travel in two separate fields of
     * the same MenuItem.
     */
    private static final int CONTEXT_MENU_GROUP_ID_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_ID_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ID_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_ID_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_ID_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_ID_PLAY_NOW = 11;
    private static final int CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY_LATER = 12;
    private static final int CONTEXT_MENU_GROUP_ID_CANCEL_CACHE_ITEM = 13;
    private static final int CONTEXT_MENU_GROUP_ID_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_ID_PLAY_ALT = 15;
    private static final int CONTEXT_MENU_GROUP_ID_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_ID_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_ID_RESTART = 18;
    private static final int CONTEXT_MENU_GROUP_ID_DELETE = 19;
    /**
     * MIME type and extra key used by both share paths, the context menu entry and the options
     * menu item; the key string equals the platform's Intent.EXTRA_TEXT.
     */
    private static final String CONTEXT_MENU_CONTENT_TYPE = "text/plain";
    private static final String CONTEXT_MENU_EXTRA_TEXT = "android.intent.extra.TEXT";
    /**
     * Request code for the system write-settings screen. Only onActivityResult checks it; the
     * storage permission requests use the sound type codes 1 to 3, which arrive in
     * onRequestPermissionsResult instead.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Each receiver is non-null exactly while registered: onStart creates and registers it only
     * when null, and onStop unregisters and nulls it, so repeated onStart calls never register
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Last swatch color from onToolbarSwatchReady, used as the controls' background.
     */
    private int toolbarColor;
    /**
     * Stays -1 until onCreate asks DisplayUtils; used only to name the station in share text when
     * no track text can be built.
     */
    int stationId = -1;
    /**
     * One Toast reused by showToast, so quick taps on shuffle or repeat replace the text of the
     * visible toast instead of queueing new ones.
     */
    private Toast toast = null;
    /**
     * Tints for the player controls. applyThemeColors overwrites both from the toolbar theme or
     * the swatch icon color, and the shuffle and repeat icons show inactiveColor when off and
     * activeColor when on.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Last text given to setTitleText. It is saved across recreation and compared with the
     * no_track string to decide whether a new title may replace it.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. Binding completes
     * asynchronously, so every use checks it for null.
     */
    private AudioService audioService;
    /**
     * Filled only by cacheConnection; while it is null the cache actions either fall back to
     * starting AudioCacheService with intents or do nothing.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * serviceStarting is set whenever bindService is called and is not cleared on connect;
     * serviceBound is set on connect. onStart binds only when both are false, and onStop unbinds
     * when either is set, so a bind still in flight is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Feature switches for the context menu entries and the share action; the sound and share
     * switches are checked both when the menu is built and again when an entry is handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Current phase of the paused-time blink, flipped on every blinker tick.
     */
    private boolean blinkOn = false;
    /**
     * Display rotation read in onCreate; stays -1 when no display was returned.
     */
    private int rotation = -1;
    // Permission request codes, one per kind of sound to set.
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * The activity's playlist. It is replaced by the service's own instance when the two match in
     * onServiceConnected, or by the manager's playlist on a load or expand broadcast. For an
     * expandable playlist it stays null until the manager answers, so most uses check it first.
     */
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, held only while the options menu exists and the playlist is expandable;
     * startRefreshAnimation swaps a ProgressBar into it as the spinner.
     */
    private MenuItem refreshItem;
    /**
     * autoPlayTrack is the launching intent's "AutoPlayTrack" extra, -1 for none; autoPlayPending
     * is true only on a fresh launch not opened from a notification. Whichever of refreshAdapter
     * and onServiceConnected first sees both a playlist and the service consumes them.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * Contents of the track info dialog. They are filled before DIALOG_TRACK_INFO is shown and
     * saved in onSaveInstanceState, so the dialog reopens with the same text and scroll offset
     * after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Views found lazily by the setters below. titleView and seekBar are cleared in onStop, and
     * titleView also after a track is started, so the next access looks them up again.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheStatusListener pendingRequest;
    /**
     * Sound type (1 to 3) and track index waiting for a permission, -1 when nothing waits. Both
     * are saved across recreation, because the settings screen or the permission dialog can
     * outlive this instance; every decline, grant result and completed set resets them to -1.
     */
    private int permissionType = -1;
    private int permissionTrack = -1;
    /**
     * Set when the spinner is requested before the options menu exists; onCreateOptionsMenu starts
     * the spinner once refreshItem is known.
     */
    private boolean refreshPending;
    /**
     * True for expandable playlists; when false, onCreateOptionsMenu removes the refresh item.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track arrays describe a playlist the manager must expand. It decides loading in
     * onCreate, reloading in onRestart and saving in onStop, and it is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configRetained;

    // Lifecycle methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio461012_activity_title);

        // The control bar is a ViewStub replaced by music_controls; if inflation yields no view
        // the stub is hidden instead.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own id.
            controlsStub.setInflatedId(View.NO_ID);
            // NO_ID keeps the layout's own root id, which onToolbarSwatchReady later looks up as
            // R.id.music_controls to set the background.
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Any control may be absent from a layout variant, so listeners attach only to buttons
        // that were found; playButton and pauseButton are also kept for updatePlayPauseButtons.
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton) findViewById(R.id.pause);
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler is required: it is used here without a null check, and later adapter calls
        // assume it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only looked up when still -1, so a value set before onCreate is kept.
        if (stationId == -1) {
            stationId = DisplayUtils.getStationId(this);
        }

        // fromNotification suppresses autoplay; fetchingTrackInfo records that a metadata fetch
        // was interrupted by recreation.
        boolean fromNotification = false;
        boolean fetchingTrackInfo = false;

        // Restores what onSaveInstanceState wrote: dialog contents, the item being fetched, the
        // last failed stream uri, the title text, refresh flags, the expandable flag and a pending
        // permission request. The key strings must stay identical on both sides.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // An item whose fetch was under way; its presence makes the playlist load below use a
            // max age of 0 instead of one day.
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            fetchingTrackInfo = gettingTrackInfo != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is put back at once so the bar does not flash the layout's default
            // text.
            if (statusText != null) {
                setTitleText(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            permissionType = savedInstanceState.getInt("PermissionType", -1);
            permissionTrack = savedInstanceState.getInt("PermissionTrack", -1);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Missing extras give -1 for the track and false for the notification flag.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay is only wanted on a first launch: a recreated activity or one opened from the
        // notification leaves the service doing whatever it was doing.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // Get the playlist.
        if (!Audio461012_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check if the playlist is expandable
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio461012_track_types, R.array.Audio461012_track_files);
            // An expandable playlist is only ever filled by the manager. onCreate asks for the
            // stored copy; PlaylistManagerReceiver installs it on PLAYLIST_LOADED or starts an
            // expansion on PLAYLIST_NOT_LOADED. Until then playlist stays null and the list is
            // empty.
            if (playlistExpandable) {
                // This is an expandable playlist.
                needRefreshAction = true;
                // Try to load the local copy.
                loadPlaylist(showingTrackInfo || fetchingTrackInfo ? 0 :
                        86400000L);  // <- 1 day in milliseconds
            } else {
                // This is not an expandable playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // A fixed playlist is built at once from the four resource arrays, with the same
                // key that expandPlaylist uses and this class's name as id. Shuffle and repeat
                // come from the stored preferences, so a rebuilt list keeps the user's choices.
                builder.key = "Audio461012/playlist_888270_677140_461012";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio461012_track_files,
                        R.array.Audio461012_track_titles,
                        R.array.Audio461012_track_descriptions,
                        R.array.Audio461012_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.order = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = this.getClass().getName();
                playlist = tracksBuilder.build();
                // Installs the adapter, and starts autoplay now if the service happens to be bound
                // already.
                refreshAdapter();
            }
        } else {
            // A manager task is already running, for example one started before a rotation, and
            // its broadcast will deliver the playlist. The expandable flag is recomputed only
            // without saved state; otherwise the restored value stands.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio461012_track_types, R.array.Audio461012_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner while an expansion is running; it stops on PLAYLIST_EXPANDED or
            // ERROR_EXPANDING.
            if (Audio461012_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad.
        LinearLayout baseLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Fills the content ad container; onDelayedAdLoad repeats this later.
        AdManager.loadContentAd(this, baseLayout);

        // Get the current display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay may return null, leaving rotation at -1.
        if (display != null) {
            rotation = display.getRotation();
        }

        // Set colors.
        applyThemeColors(-1);
    }

    /**
     * Called by the base class to set this screen's layout, which must contain the recycler and
     * the ad container.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent classes for navigation come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called by the base class once the toolbar colors are known; iconColor then overrides the
     * theme-derived tints.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int iconColor) {
        // Tint the music controls with the toolbar color.
        if (swatchColor != -1) {
            // A swatchColor of -1 means no swatch was found, and the controls keep their
            // background.
            toolbarColor = swatchColor;
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }

        // Set the other colors.
        applyThemeColors(iconColor);
    }

    /**
     * With color -1 the active tint is the toolbar theme's primary color, left unchanged when the
     * theme attribute is missing; any other value is used as given. The inactive tint is the
     * theme's accent derived from the active tint, or equal to it without a theme. Play, pause,
     * prev, next, title and times take the active tint, while shuffle and repeat start inactive
     * until updateShuffleIcon and updateRepeatIcon run.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on every start, so a change made in settings
        // applies when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if (!serviceBound && !serviceStarting) {
            // Set before bindService, so a second onStart before the connection arrives does not
            // bind again, and so onStop can still unbind a connection that never completed.
            serviceStarting = true;
            // The START action and player type 0 travel with the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("id.pritafen.dangdutkoplooffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("id.pritafen.dangdutkoplooffline.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Register our audio service receiver.
        if (audioServiceReceiver == null) {
            // Each filter lists every action its receiver tests; an action missing here never
            // reaches onReceive.
            IntentFilter audioServiceFilter = new IntentFilter("id.pritafen.dangdutkoplooffline.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("id.pritafen.dangdutkoplooffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("id.pritafen.dangdutkoplooffline.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("id.pritafen.dangdutkoplooffline.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("id.pritafen.dangdutkoplooffline.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        // Register our ringtone receiver.
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("id.pritafen.dangdutkoplooffline.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("id.pritafen.dangdutkoplooffline.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        // Register our playlist manager receiver.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("id.pritafen.dangdutkoplooffline.Audio461012.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("id.pritafen.dangdutkoplooffline.Audio461012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("id.pritafen.dangdutkoplooffline.Audio461012.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("id.pritafen.dangdutkoplooffline.Audio461012.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("id.pritafen.dangdutkoplooffline.Audio461012.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Before the bind completes audioService is null and this shows the idle state;
        // onServiceConnected runs it again with real values.
        updatePlaybackUi();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll row and playback position are stored on every pause, so refreshAdapter can
        // restore the row later.
        savePreferences();

        configRetained = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Get the current playlist if we may have lost it.
        if (playlistExpandable) {
            AdManager.reset();
            // Receivers are unregistered while stopped, so a manager result may have been missed.
            // Its last recorded status decides: an expanded playlist is expanded again, and a
            // saved one is reloaded with the one-day max age.
            PlaylistStatus status = Audio461012_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);  // <- 1 day in milliseconds
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // gettingTrackInfo is written only while a fetch is running; on restore its presence makes
        // onCreate load the playlist with max age 0.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it shows; otherwise the key is left
        // out and reads back as 0.
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PermissionType", permissionType);
        outState.putInt("PermissionTrack", permissionTrack);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Make sure we save the playlist.
        if (playlistExpandable) {
            // Skipped while the manager reports a save or expansion in progress.
            if (!Audio461012_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancel any running tasks.
        if (cacheTask != null) {
            // cancel(true) lets the task's loop stop at its next isCancelled check and suppresses
            // onPostExecute.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Stop listening to service and disconnect, also before the bind callback or after a disconnect
        if (serviceBound || serviceStarting) {
            // The bind may still be pending here, which is why serviceStarting alone is enough to
            // unbind.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // Stop listening for broadcasts.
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

        // Clear transient UI references.
        titleView = null;
        seekBar = null;

        // Also clears refreshPending, so an expansion still running when the screen returns does
        // not restart the spinner on its own.
        stopRefreshAnimation();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout baseLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, baseLayout);
    }

    @Override
    protected void onDestroy() {
        // Cancel any tasks that are running.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Cleared so a later save does not record an item whose fetch was just cancelled.
        gettingTrackInfo = null;

        // Release references.
        audioService = null;
        // A time display still blinking for a paused track stops with the screen.
        blinker.stop();

        // The base onDestroy runs last, after the task is cancelled and the blinker stopped.
        super.onDestroy();
    }

    // Private methods

    private void savePreferences() {
        // Saves the first fully visible row, or 0 when none is fully visible, for example a single
        // row taller than the screen or an empty list. With a playlist it also saves the player
        // state name and current index. commit writes to storage before returning.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_POSITION, position);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager service for the stored playlist file; 86400000 ms is one day, and 0 is
     * passed when a track info dialog has to be restored. The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("id.pritafen.dangdutkoplooffline.Audio461012.PlaylistManager.action.LOAD", null, this, Audio461012_PlaylistManager.class);
        intent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the saved row. With the service bound it also handles autoplay, which never interrupts a
     * track playing, or paused on this same playlist. Example: autoPlayTrack 3 and a stopped
     * service play track 3 and reset the index; with no index and autoPlayPending true, track 0
     * plays. Without the service nothing is cleared, so onServiceConnected applies the same rule
     * later.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // Create a new adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this,
                            this, this, playlist, R.layout.audio_list_row_audio461012));
        } else {
            PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scroll position of the list.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt(PREF_LIST_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // No autoplay request is left, so the flag is left as it is.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            // Reached only with a bound service, so the autoplay decision is made exactly once.
            autoPlayPending = false;
        }
    }

    /**
     * The stored preference wins and defaults to SEQUENTIAL when unset; valueOf throws
     * IllegalArgumentException for a stored name that is no PlaylistOrder. The playlist, service
     * and SEQUENTIAL fallbacks apply only when getPrefs returns null.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        Playlist.PlaylistOrder mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(PREF_PLAYLIST_MODE, Playlist.PlaylistOrder.SEQUENTIAL.name());
            mode = Playlist.PlaylistOrder.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.order;
            } else if (audioService != null) {
                mode = audioService.getPlaylistOrder();
            } else {
                mode = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same order of sources as getShuffleMode: the stored preference, defaulting to OFF when
     * unset, with the playlist, service and OFF fallbacks only when no preferences are available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * SEQUENTIAL and any other value show the shuffle drawable in the inactive tint; SHUFFLE only
     * switches the tint to active and keeps whatever drawable the button already shows.
     */
    private void updateShuffleIcon(Playlist.PlaylistOrder shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
     * active tint, and ALL_TRACKS the plain icon in the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the order to both playlists. The activity's playlist is reshuffled every time
     * SHUFFLE is chosen; the service's is reshuffled only when there is no activity playlist or
     * hasSameOrder reports a difference from it. The mode is then stored, so the next
     * getShuffleMode returns it, and a toast is shown when a message is given.
     */
    private void setShuffleMode(Playlist.PlaylistOrder shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.order = shuffleMode;
            if (shuffleMode == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.order = shuffleMode;
            if (shuffleMode == Playlist.PlaylistOrder.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on the service through its own setter and on the activity's playlist, updates
     * the icon and stores the mode, so the three copies agree.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PLAYER_PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Null or empty messages are ignored, which lets the options menu pass null for a silent
     * change.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        // Sanity check.
        if (position < 0) {
            return;
        }

        // Play the selected track.
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry carries the playlist position as its item id and a CONTEXT_MENU_GROUP_ID_* value
     * as its group, which onContextItemSelected decodes. Track info is offered only when the row
     * has an item, and the ringtone entry also needs a phone radio, since hasTelephony is false
     * for PHONE_TYPE_NONE.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_GROUP_ID_TRACK_INFO, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(CONTEXT_MENU_GROUP_ID_RINGTONE, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(CONTEXT_MENU_GROUP_ID_NOTIFICATION, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(CONTEXT_MENU_GROUP_ID_ALARM, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(CONTEXT_MENU_GROUP_ID_SHARE, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Play hands the activity's playlist to the service and starts its play action at the
     * playlist's current index, or 0 without a playlist. Pause and stop forward the service's own
     * actions and do nothing before the bind.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("id.pritafen.dangdutkoplooffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("id.pritafen.dangdutkoplooffline.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            // While the service is on this playlist, prev and next go through the service;
            // otherwise they only move the playlist's cursor and redraw the list, without starting
            // playback.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two orders and announces the new one.
            if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each
            // step.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the row position; -1 means the item did not come from the playlist menu and
     * goes to the superclass. Every known group returns true even when it did nothing, for example
     * without a playlist; only unknown groups reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case CONTEXT_MENU_GROUP_ID_PLAY_NOW:

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Only cacheable, non-live items. The track is downloaded first, and the
                        // service's PLAY intent for this position is wrapped in a PendingIntent
                        // handed to the cache service with autoplay on. The intent also carries
                        // the playlist id, the manager's action prefix, the title when not empty,
                        // and a PendingIntent that reloads the stored playlist file.
                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Fresh request codes keep the two PendingIntents apart: with flag 0,
                            // PendingIntent.getService returns an existing PendingIntent whose
                            // intent matches and whose request code is equal, keeping that one's
                            // old extras.
                            int playNowCode = IdGenerator.next();

                            String title = audioItem.title;

                            Intent intent = new Intent("id.pritafen.dangdutkoplooffline.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("id.pritafen.dangdutkoplooffline.extra.TRACK_INDEX", position);
                            intent.putExtra("id.pritafen.dangdutkoplooffline.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                intent.putExtra("id.pritafen.dangdutkoplooffline.extra.PLAYLIST_ID", playlist.id);
                            }
                            String dataPrefix = Audio461012_PlaylistManager.getActionPrefix();
                            intent.putExtra("id.pritafen.dangdutkoplooffline.extra.PLAYLIST_MANAGER_PREFIX", dataPrefix);
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("id.pritafen.dangdutkoplooffline.extra.TITLE", title);
                            }
                            Intent reloadIntent = Audio461012_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            PendingIntent playlistLoadIntent =
                                    PendingIntent.getService(this, IdGenerator.next(), reloadIntent, 0);
                            intent.putExtra("id.pritafen.dangdutkoplooffline.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);

                            PendingIntent pendingIntent =
                                    PendingIntent.getService(this, playNowCode, intent, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound it is called directly; otherwise
                                // the same request goes as a DOWNLOAD intent with AUTOPLAY true
                                // and the PendingIntent as extras.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("id.pritafen.dangdutkoplooffline.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                // Without a PendingIntent nothing is downloaded, and the analytics
                                // calls below are skipped.
                                return true;
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }

                break;
            case CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY_LATER:

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Same filter as play now, but the download is queued with autoplay off
                        // and no play intent.
                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("id.pritafen.dangdutkoplooffline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }

                break;
            case CONTEXT_MENU_GROUP_ID_CANCEL_CACHE_ITEM:

                // Cancelling needs the bound cache service; there is no intent form of this
                // request.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            case CONTEXT_MENU_GROUP_ID_PLAY:
            case CONTEXT_MENU_GROUP_ID_PLAY_ALT:
                playTrackAt(position);

                getEventName();
                getActivityTitleForAnalytics();

                break;
            case CONTEXT_MENU_GROUP_ID_PAUSE:

                if (audioService != null && playlist != null) {
                    // Pause acts only when the row is the service's current track on this
                    // playlist; on any other row nothing happens.
                    boolean currentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (currentTrack) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);

                        Intent intent =
                                new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                break;
            case CONTEXT_MENU_GROUP_ID_STOP:

                if (audioService != null && playlist != null) {
                    // Stop uses the same current-track check as pause.
                    boolean currentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (currentTrack) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);

                        Intent intent =
                                new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                break;
            case CONTEXT_MENU_GROUP_ID_RESTART:

                // On the current track the service seeks to 0 and the stored progress is reset; on
                // any other track only the stored progress is reset, which needs the bound cache
                // service. The list is redrawn only when one of these happened.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean currentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (currentTrack) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            case CONTEXT_MENU_GROUP_ID_DELETE:

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("id.pritafen.dangdutkoplooffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }

                break;
            case CONTEXT_MENU_GROUP_ID_TRACK_INFO:

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Stored before showDialog, because onPrepareDialog for
                        // DIALOG_GETTING_INFO reads gettingTrackInfo to start the fetch.
                        gettingTrackInfo = audioItem;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }

                break;

            case CONTEXT_MENU_GROUP_ID_RINGTONE:
                // Without write-settings access, granted by the system screen on API 23 and later,
                // the user is sent there first, and onActivityResult resumes with the remembered
                // type and track. Storage permission is checked afterwards in
                // setSoundWithPermission. A disabled type falls through to the final return true.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_RINGTONE, position);
                    } else {
                        requestSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
                    }
                    return true;
                }
                break;
            case CONTEXT_MENU_GROUP_ID_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_NOTIFICATION, position);
                    } else {
                        requestSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, position);
                    }
                    return true;
                }
                break;
            case CONTEXT_MENU_GROUP_ID_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_ALARM, position);
                    } else {
                        requestSettingsPermission(PERMISSION_REQUEST_ALARM, position);
                    }
                    return true;
                }
                break;
            case CONTEXT_MENU_GROUP_ID_SHARE:
                if (shareEnabled) {
                    // Text comes from buildNowPlayingText, falling back to "listening to" with the
                    // station name when the item has neither title nor uri. Missing playlist or
                    // item shows an error toast and shares nothing.
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        DisplayUtils.getStationName(this, stationId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType(CONTEXT_MENU_CONTENT_TYPE);
                            shareIntent.putExtra(CONTEXT_MENU_EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(
                                    this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(
                                this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);

                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled starts false: the shuffle items leave it false and so still reach the
        // superclass, and the repeat items only count as handled when a playlist exists.
        boolean handled = false;
        int id = item.getItemId();

        switch (id) {

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            case R.id.goto_current_track:

                // This entry always answers that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.refresh:

                // The scroll row is saved before the expansion replaces the list; the spinner runs
                // until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
                savePreferences();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.share:

                // With a current service track the text is "listening to" plus the now-playing
                // text, unless that is the no_track string, followed by the uri for a remote item,
                // for example "Listening to Song <uri>". Without one, the playlist's current item
                // is formatted by buildNowPlayingText, and the station name is the last fallback.
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        shareText += shareText.length() > 0 ? " " : "";
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(audioItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            DisplayUtils.getStationName(this, stationId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType(CONTEXT_MENU_CONTENT_TYPE);
                shareIntent.putExtra(CONTEXT_MENU_EXTRA_TEXT, shareText);

                startActivity(shareIntent);

                handled = true;
                break;
        }

        if (!handled && super.onOptionsItemSelected(item)) {
            handled = true;
        }

        return handled;
    }

    /**
     * Runs each time the menu opens, checking the submenu entry that matches the current shuffle
     * and repeat modes, so changes made through the buttons show up in the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu subMenu = submenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkable;
                Playlist.PlaylistOrder mode = getShuffleMode();
                if (mode == Playlist.PlaylistOrder.SEQUENTIAL) {
                    checkable = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    checkable = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (checkable != null) {
                    checkable.setChecked(true);
                }
            }
        }

        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu subMenu = submenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkable;
                Playlist.RepeatMode mode = getRepeatMode();
                // repeat_mode_off is the default, chosen for OFF and any other mode.
                int resId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                checkable = subMenu.findItem(resId);
                if (checkable != null) {
                    checkable.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.matchesTheme(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio461012_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    // Audio helper methods.

    private void setCurrentTimeText(String positionText) {
        // The view is looked up once and kept; a layout without time_current makes this a no-op.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(positionText);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and the no_track
     * comparisons follow the intended text.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * A request to show the playing state is turned into the paused state unless the service is on
     * this playlist, so playback of another playlist never shows a pause button here. Exactly one
     * of play and pause is visible afterwards.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing) {
            playing = isPlayingCurrentPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service is bound and its playlist matches this one, also when stopped or
     * paused; receivers and buttons use it as a same-playlist test, not as a playing test.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    // Audio Service

    private ServiceConnection playbackConnection = new ServiceConnection() {

        // The service is taken from the binder's serviceRef.get() and may be null, so later steps
        // check audioService. If the service holds a non-empty playlist that matches, the activity
        // adopts that instance, so both share one cursor and state; if the service has none or an
        // empty one, it takes the activity's.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A track that was already paused when the screen came back blinks its time at once.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // If we have a playlist use it.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    // Take over the service's playlist if it is the same one.
                    if (playlist.matches(servicePlaylist)) {
                        // From here on the adapter and the service work on the same Playlist
                        // object.
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Otherwise, the service inherits our playlist.
                    audioService.setPlaylist(playlist);
                    // The service inherits the activity's playlist with player type 0 and
                    // auto-resume off.
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                }

                // Autoplay deferred until binding, on the rule of refreshAdapter: it never
                // interrupts something that is playing. An explicit track index wins over the
                // default start at track 0, and both flags are cleared so it fires once.
                if (!audioService.isStopped() && !(audioService.isPaused() && !playlist.matches(servicePlaylist))) {
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The icons reflect the stored modes once the service is known.
            Playlist.PlaylistOrder playlistOrder = getShuffleMode();
            updateShuffleIcon(playlistOrder);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        // Called when the service's process ends. The binding stays registered, and
        // serviceStarting is still true from the bind, so onStop still unbinds.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Moves the playlist cursor, then starts the service's play action at that index when the
     * adapter has an item there and the service is known. titleView is dropped so that
     * updatePlaybackUi, seeing titleView null, replaces the old title with the new track's.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("id.pritafen.dangdutkoplooffline.extra.TRACK_INDEX", position);
            startService(intent);

            titleView = null;

            // audioService outlives both onStop and a disconnect, which clear serviceBound, so in
            // that case the service is bound again with the play intent and onServiceConnected
            // refreshes the UI.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Rebuilds the control bar from the service. For this playlist with a track: seek max is the
     * duration, progress and labels come from position and duration, with -1 shown as 0:00, and
     * progressUpdater is scheduled after 1000 ms while playing. Without a service on this playlist
     * everything resets to 0:00, no_track, a disabled seek bar, no blinking and a redrawn list.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view was found yet, no title was
                    // recorded, or no_track is shown, so a richer now-playing text already set by
                    // a broadcast is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String timeString = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeString);
                    int duration = audioService.getDuration();
                    timeString = "0:00";
                    if (duration != -1) {
                        timeString = TimeFormat.format(duration);
                    }
                    setTotalTimeText(timeString);
                    if (audioService.isPlaying()) {
                        int delay = 1000;
                        // progressUpdater takes over from here and reposts itself every second
                        // while the service plays.
                        seekBar.postDelayed(progressUpdater, delay);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser filters out setProgress calls from the updater and the
                        // receivers; the seek only reaches the service while it is on this
                        // playlist, but the label follows the thumb in any case.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                boolean playing = false;
                if (audioService.isPlaying()) {
                    playing = true;
                }
                updatePlayPauseButtons(playing);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Acts only once the time view is known: stopping leaves the label visible, since a stop
     * during the invisible phase would otherwise leave it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tick task run by Blinker; it alternates the current-time label between visible and invisible
     * to mark a paused track.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label and reposts itself after 1000
     * ms while the service plays. It stops on its own when playback ends, and also once onStop has
     * cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String timeString = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(position);
                    }
                    setCurrentTimeText(timeString);
                    if (audioService.isPlaying()) {
                        int delay = 1000;
                        seekBar.postDelayed(this, delay);
                    }
                }
            }
        }
    };

    /**
     * Content view of DIALOG_TRACK_INFO, set when that dialog is created and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * The running metadata task; it is cancelled when the spinner is cancelled or the activity is
     * destroyed.
     */
    BackgroundLoadTask trackInfoTask;
    /**
     * Item whose metadata is being fetched, null when idle; saved as a Parcelable across
     * recreation.
     */
    AudioItem gettingTrackInfo;

    /**
     * Track info is an AlertDialog around audio_track_info whose OK button and cancel both clear
     * showingTrackInfo. The spinner is indeterminate; cancelling it while a task runs cancels the
     * task and removes the dialog, so the next showDialog creates and prepares a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_GETTING_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs on every showDialog, so the info dialog is refilled from the trackInfo fields each
     * time, and for DIALOG_GETTING_INFO this is where the fetch starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows track_has_no_title; the other sections are
                    // hidden when empty.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                showInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position once laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout; scrolling before the text is
                            // measured would be limited to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_INFO) {
            final AudioItem item = gettingTrackInfo;
            if (item != null) {
                // Live streams: a uri equal to lastBadHtml is not fetched again and shows empty
                // stream info; any other uri starts LiveMetadataTask with the uri.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        gettingTrackInfo = item;
                        // The task gets Audio461012LiveMetadataCallback, which also records a station whose page failed, not this inline listener.
                        LiveMetadataTask.Callback inlineListener = new LiveMetadataTask.Callback() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info) {
                                showStreamInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                            }
                        };
                        LiveMetadataTask streamTask = new LiveMetadataTask(new Audio461012LiveMetadataCallback(this, item));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    // ShoutcastInfo.empty() makes fillTrackInfo show the plain title without
                    // statistics.
                    showStreamInfo(item, ShoutcastInfo.empty());
                    return;
                }
                gettingTrackInfo = item;
                // Fills the dialog from file tags: a non-empty tag title wins over the playlist
                // title, album, artist and year come from the tags, and the description always
                // comes from the item. The running-task fields are cleared in the callback, and
                // the dialog switch is posted to handler.
                InfoCallback trackInfoListener = new InfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // null when the tags could not be read: the item's own title, no tags.
                        final String title = info != null ? info.title : null;
                        final String album = info != null ? info.album : null;
                        final String artist = info != null ? info.artist : null;
                        final String year = info != null ? info.year : null;
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_INFO);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoListener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        // While the playlist still loads (a rotation), its folder is the key it is built with.
                        String folder = playlist != null ? playlist.audioFolder : "Audio461012/playlist_888270_677140_461012";
                        // Bundled assets are opened by folder, a slash and the uri, for example
                        // folder "Audio461012/playlist_888270_677140_461012" and uri "a.mp3" give
                        // "Audio461012/playlist_888270_677140_461012/a.mp3"; with an empty or null
                        // folder the uri alone is the path.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // A missing asset still opens the info dialog, with the item's own title
                        // and description.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_INFO);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live nor assets go to FileMetadataTask with their uri.
                FileMetadataTask remoteTask = new FileMetadataTask(trackInfoListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to fetch, only the spinner is removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_INFO);
                    }
                });
            }
        }
    }

    /**
     * Shows heading, separator and text only for a non-empty value, hiding all three otherwise;
     * views missing from the layout are skipped. trackInfoView must be set, which onPrepareDialog
     * checks first.
     */
    private void showInfoSection(int headingId, int lineId, int textId, String value) {
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        if (value != null && value.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called from the live metadata callback: it clears the running-fetch fields right away and
     * posts the dialog switch to handler, so the views are touched on the main thread.
     */
    void showStreamInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * With real stream info the title becomes the item title, two line breaks and the current
     * song; the statistics are five lines: online or offline (any non-zero status is online),
     * current and unique listeners, peak, maximum and bitrate. With null or the shared empty
     * instance, compared by identity, only the item title is used. Artist, album and year are
     * always cleared and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        if (info != null && info != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newline + newline + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * LOADED and EXPANDED both install the manager's current playlist, carrying over the modes
     * read before the swap, so a stored file cannot override the user's shuffle and repeat choice;
     * then the service is synced and the adapter and icons rebuilt. Only LOADED saves again and
     * refreshes the player UI, only EXPANDED stops the spinner, and NOT_LOADED starts an expansion
     * instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("id.pritafen.dangdutkoplooffline.Audio461012.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: the service follows the
                // new list only when it had no playlist or was on the old one.
                boolean moveService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.PlaylistOrder currentShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio461012_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.order = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    Playlist.PlaylistOrder playlistOrder = getShuffleMode();
                    updateShuffleIcon(playlistOrder);
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    updateRepeatIcon(repeatMode);

                    savePlaylist();
                    if (moveService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // The playback UI is refreshed only here; a paused track of this playlist
                    // starts blinking again.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("id.pritafen.dangdutkoplooffline.Audio461012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable stored copy, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("id.pritafen.dangdutkoplooffline.Audio461012.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean moveService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.PlaylistOrder currentShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio461012_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.order = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    Playlist.PlaylistOrder playlistOrder = getShuffleMode();
                    updateShuffleIcon(playlistOrder);
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    updateRepeatIcon(repeatMode);

                    if (moveService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("id.pritafen.dangdutkoplooffline.Audio461012.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("id.pritafen.dangdutkoplooffline.Audio461012.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only expansion errors have a visible effect, stopping the spinner; valueOf
                // throws on a status name that is no PlaylistStatus.
                String stringStatus = intent.getStringExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                    switch (status) {
                        case ERROR_SAVING:

                            break;
                        case ERROR_LOADING:

                            break;
                        case ERROR_EXPANDING:

                            stopRefreshAnimation();

                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping its current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no playlist in the service it simply receives the new one. Otherwise the player
        // state is copied into the new list, and when the service's list is not the activity's own
        // one it is replaced only if it matches the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.checkState();
                if (!oldPlaylist.isSameAs(playlist)) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int oldTrack = oldPlaylist.getCurrentIndex();
                    // The current track is carried over by index when the item there is still the
                    // service's current item; otherwise it is searched in the new list by item,
                    // then by uri. Example: old index 4 no longer holds the playing item, which is
                    // found at 7 in the new list, so 7 becomes current.
                    if (oldTrack == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldTrack), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        oldTrack = -1;
                        if (item != null) {
                            oldTrack = newPlaylist.indexOf(item);
                            if (oldTrack == -1) {
                                oldTrack = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                    }
                    // When nothing is found (-1) the new list keeps its own current index.
                    if (newPlaylist.isValidIndex(oldTrack)) {
                        newPlaylist.setCurrentIndex(oldTrack);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Needs the bound cache service to turn a cache file name into a path; null or empty names
     * give false, otherwise the file must exist on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Removes the ProgressBar action view, which shows the static refresh icon again.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshPending = false;
    }

    /**
     * With the menu item known the ProgressBar replaces its action view at once; otherwise only
     * refreshPending is set, and onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * The manager's current playlist is set before the SAVE request starts; the request itself
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("id.pritafen.dangdutkoplooffline.Audio461012.PlaylistManager.action.SAVE", null, this, Audio461012_PlaylistManager.class);
        intent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio461012_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with a new playlist built only from the key, the current modes and this
     * class's id, then sends the four track resource arrays and the file name. Results return as
     * PLAYLIST_EXPANDED or an ERROR broadcast, and the spinner runs meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("id.pritafen.dangdutkoplooffline.Audio461012.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio461012_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio461012/playlist_888270_677140_461012";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.order = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        Audio461012_PlaylistManager.setCurrentPlaylist(builder.build());
        // Populate with the default playlist contents.
        intent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461012_track_files);
        intent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461012_track_titles);
        intent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461012_track_descriptions);
        intent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461012_track_types);
        intent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; null never counts as new.
     */
    private boolean isNewHtml(String html) {
        boolean result = false;

        if (html != null) {
            result = !html.equals(lastBadHtml);
        }

        return result;
    }

    /**
     * Ignores every broadcast unless the service is on this playlist. STATE_CHANGED: Preparing
     * shows the new title and resets the time, Stopped resets the seek bar, Playing rebuilds the
     * whole UI, which also schedules progress updates, and Paused starts the blink; every state
     * then redraws the list so row states follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("id.pritafen.dangdutkoplooffline.broadcast.STATE_CHANGED".equals(action)) {
                String strState = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.STATE");
                intent.getIntExtra("id.pritafen.dangdutkoplooffline.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlayerState constant, since valueOf throws
                // otherwise.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(strState);
                switch (state) {
                    case Preparing:

                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTitleText(title);
                        }
                        // Preparing already counts as playing for the buttons, so pause shows
                        // while the track loads.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    case Stopped:

                        // Be sure we have a seekbar.
                        if (seekBar == null) {
                            // onStop clears seekBar, so it is found again before being reset.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The no_track text is kept, while any other title is blanked when
                        // playback stops.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("id.pritafen.dangdutkoplooffline.broadcast.POSITION_CHANGED".equals(action)) {
                // Only while a seek bar reference exists; after onStop it is null until
                // updatePlaybackUi finds it again.
                if (seekBar != null) {
                    int position = intent.getIntExtra("id.pritafen.dangdutkoplooffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("id.pritafen.dangdutkoplooffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; non-empty text arriving while stopped blanks the
                // title unless no_track is already shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTitleText(nowPlayingText);
            } else if ("id.pritafen.dangdutkoplooffline.broadcast.TRACK_CHANGED".equals(action)) {
                // We don't do anything here.
            } else if ("id.pritafen.dangdutkoplooffline.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        String activityType = "Audio";
        return activityType.toLowerCase() + "_event";
    }

    /**
     * Builds e.g. "Song (Artist, 1999)" from title "Song", artist "Artist", no album and year
     * "1999", adding " uri" for online items. With no title the uri alone is used. The result is
     * wrapped in the listening_to string, or empty with neither title nor uri.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                title = audioItem.uri;
                if (title != null && title.length() > 0) {
                    shareText = audioItem.uri;
                }
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parts are joined with ", " in the order artist, album, year, so artist "A" with
                // year "1999" and no album gives "Song (A, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.isRemote()) {
                    // A remote item appends a space and its uri, so "Song (A)" becomes "Song (A)
                    // <uri>".
                    title += title.length() > 0 ? " " : "";
                    title += audioItem.uri;
                }
                shareText = title;
            }
        }
        // Example: shareText "Song (A)" becomes the listening_to string formatted with it; empty
        // text stays empty, so callers can test the length for their fallback.
        String nowPlayingText = shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
        return nowPlayingText;
    }

    /**
     * Registered so the ringtone service's RINGTONE_SET and ERROR broadcasts are received while
     * started; neither action changes anything on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("id.pritafen.dangdutkoplooffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do here.
            }
            else if ("id.pritafen.dangdutkoplooffline.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do here.
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * On connect the cache service switches to the shared "audio_cache.dat" file and is then given
     * CACHE_FILENAME through mergeAndDelete; on disconnect the pending request is dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingRequest = null;
        }
    };

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing with
     * back or an outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Remembers the request, then explains and opens the system write-settings screen for this
     * package; onActivityResult resumes with the stored type and track. Declining or cancelling
     * the explanation resets both to -1.
     */
    private void requestSettingsPermission(final int type, int playIndex) {
        permissionType = type;
        permissionTrack = playIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent request = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                request.setData(Uri.parse("package:id.pritafen.dangdutkoplooffline"));
                                startActivityForResult(request, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:

                            default:

                                permissionType = -1;
                                permissionTrack = -1;

                                break;
                        }
                    }
                },

                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionType = -1;
                        permissionTrack = -1;
                    }
                }
        );
    }

    /**
     * Second stage after write-settings access: the track is written out only with
     * WRITE_EXTERNAL_STORAGE. If missing, a rationale is shown first or the request goes out
     * directly, with the sound type (1 to 3) as request code, which onRequestPermissionsResult
     * maps back to ringtone, notification or alarm. If granted, the sound is set at once and the
     * pending state cleared.
     */
    private void setSoundWithPermission(int soundType, int trackIndex) {
        permissionType = soundType;
        permissionTrack = trackIndex;
        int permissionCheck =
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:

                                        // permissionType was set to soundType at the top, so the
                                        // request code is the same sound type.
                                        ActivityCompat.requestPermissions(Audio461012.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                permissionType);

                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:

                                    default:

                                        permissionType = -1;
                                        permissionTrack = -1;

                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionType = -1;
                                permissionTrack = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        soundType);
            }
        } else {
            // Each sound type picks the matching RingtoneManager type; an unknown type sets
            // nothing but still clears the pending state.
            switch (soundType) {
                case PERMISSION_REQUEST_RINGTONE:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionType = -1;
            permissionTrack = -1;
        }
    }

    /**
     * The result code is not used: write access is checked again, a grant resumes the remembered
     * request when both fields are set, and anything else drops it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionType != -1 && permissionTrack != -1) {
                    setSoundWithPermission(permissionType, permissionTrack);
                }
            } else {
                permissionType = -1;
                permissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so it counts as granted.
     */
    private boolean canWriteSettings() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= 23) {
            granted = Settings.System.canWrite(this);
        }
        return granted;
    }

    /**
     * Request codes 1 to 3 are the sound types; a grant in the first result slot sets the sound
     * for permissionTrack. An empty result array, which the platform delivers when the request is
     * interrupted, does nothing. The pending state is cleared for every code, including ones
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(permissionTrack, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case PERMISSION_REQUEST_NOTIFICATION:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case PERMISSION_REQUEST_ALARM:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(permissionTrack, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionType = -1;
        permissionTrack = -1;
    }

    /**
     * True unless the telephony service reports PHONE_TYPE_NONE; a missing telephony service also
     * counts as having telephony.
     */
    private boolean hasTelephony() {
        boolean has = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            has = false;
        }

        return has;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and for ringtones a phone radio; each failure shows its own toast. Otherwise
     * SetRingtoneService receives the item, the playlist's audio folder and the RingtoneManager
     * type.
     */
    private void setRingtoneFromTrack(int position, int ringtoneType) {

        boolean canSet = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (canSet == false) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(position)) {
                audioItem = playlist.getItem(position);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(
                            this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else {
                    boolean isWifi = !hasTelephony();
                    if (isWifi && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("id.pritafen.dangdutkoplooffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("id.pritafen.dangdutkoplooffline.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("id.pritafen.dangdutkoplooffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(
                        this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(
                    this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int ringtoneType) {
        int textId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                textId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                textId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(textId);
    }

    /**
     * The share item is pinned to the action bar with its icon, or removed when sharing is off.
     * refreshItem is captured only for expandable playlists, and a spinner requested before the
     * menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Uri of a live stream whose metadata could not be fetched; isNewHtml skips fetching it again,
     * and it is saved under "LastBad7Html". It is volatile, so a write from another thread is seen
     * on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Replaced by the stored preference in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created with the activity on the main thread, so runnables posted from the metadata
     * callbacks run there.
     */
    private final Handler handler = new Handler();

    // Brings the cache entries of the playlist in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist, cache service and audio service the task reads; it must be
         * set before execute.
         */
        Audio461012 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean queueEnabled = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // With another playlist in the service, AudioItem.empty() is compared against
                    // instead of the service's current item.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop tests isCancelled on every step, so cancel(true) from onStop ends
                    // it between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setItemCompleted(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemCompleted(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are only sent for download when auto-download is on
                                // and the item is cacheable and not live.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadItem(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item on this playlist gets its state from the
                            // live player.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // A stopped player leaves the current item's state
                                        // untouched.
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the completed flags are reconciled; play states are
                    // left as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemCompleted(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemCompleted(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The result is boxed for the untyped AsyncTask and unboxed in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
