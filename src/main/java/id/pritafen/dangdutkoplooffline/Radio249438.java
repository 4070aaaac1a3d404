/*
 * Runs a radio playlist screen that binds to AudioService, builds or loads its Playlist, and
 * mirrors playback in a list, a title, a time display and play/pause buttons. A fixed playlist is
 * built straight from the track resource arrays. An expandable one comes from
 * Radio249438_PlaylistManager through LOAD, EXPAND and SAVE intents, whose results arrive as local
 * broadcasts handled by PlaylistManagerReceiver. Service state reaches the screen through the
 * binder connection and AudioServiceReceiver, and both act only when the service's playlist
 * matches this screen's. Track details are fetched when the progress dialog is prepared, then
 * shown in a second dialog whose fields survive recreation through the saved Bundle.
 */
package id.pritafen.dangdutkoplooffline;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The third radio screen, in the pattern of Radio249439. Its track-info dialog is filled by
 * Radio249438LiveMetadataCallback (station status), Radio249438TrackInfoCallback (tags),
 * Radio249438ShowTrackInfoRunnable (title and description only) and Radio249438TrackInfoErrorRunnable (failure).
 */
public class Radio249438 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {
    /**
     * Dialog ids for showDialog and removeDialog. The track-info dialog is opened only after the
     * progress dialog has been prepared and has fetched or rebuilt the details.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; the same constant is
     * used on both sides, so renaming one keeps them in step.
     */
    private static final String GETTING_TRACK_INFO_BUNDLE_KEY = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO_BUNDLE_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD7_HTML_BUNDLE_KEY = "LastBad7Html";
    private static final String TRACK_INFO_TITLE_BUNDLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_BUNDLE_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_BUNDLE_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_BUNDLE_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_BUNDLE_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_BUNDLE_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_BUNDLE_KEY = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY_BUNDLE_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_BUNDLE_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_BUNDLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_BUNDLE_KEY = "StatusText";
    /**
     * Keys in this activity's own preferences, written by savePlaybackState; of these, this class
     * reads back only the list index, in refreshAdapter.
     */
    private static final String LIST_INDEX_PREFS_KEY = "listIndex";
    private static final String PLAYER_STATE_PREFS_KEY = "playerState";
    private static final String CURRENT_TRACK_PREFS_KEY = "currentTrack";
    /**
     * Extra carrying the playlist position to the service's play action.
     */
    private static final String TRACK_INDEX_INTENT_EXTRA_KEY = "id.pritafen.dangdutkoplooffline.extra.TRACK_INDEX";
    /**
     * Launch-intent extra naming a track to play on start; the default of -1 means none.
     */
    private static final String AUTO_PLAY_TRACK_INTENT_EXTRA_KEY = "AutoPlayTrack";
    /**
     * Prefixes of the action, broadcast and extra names exchanged with
     * Radio249438_PlaylistManager; the playlist receiver's filter in onStart is built from the
     * same prefix.
     */
    private static final String MANAGER_PREFIX = "id.pritafen.dangdutkoplooffline.Radio249438.PlaylistManager.";
    private static final String EXTRA_PREFIX = "id.pritafen.dangdutkoplooffline.PlaylistManager.extra.";
    /**
     * File the manager loads from and saves to. The asset folder below also serves as the playlist
     * key.
     */
    private static final String PLAYLIST_FILE = "Radio249438_playlist.json";
    private static final String ASSET_FOLDER = "Radio249438/radio_playlist_888270_677140_249438";
    /**
     * 60 * 60 * 24 * 1000 = 86,400,000 ms, the maximum age passed for a normal playlist load.
     */
    private static final long ONE_DAY_MILLIS = (long) 60 * 60 * 24 * 1000;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Stays -1 until onCreate fills it from DisplayUtils; used for the station-name fallback when
     * sharing.
     */
    int stationId = -1;
    /**
     * True when the track arrays call for expansion by the playlist manager; it decides whether
     * onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that does not come from a notification. It is cleared after the first
     * attempt to start track 0, whether or not playback began.
     */
    private boolean autoPlayPending;
    /**
     * The refresh item of the inflated menu, or null when the menu has none or has not been built
     * yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request that arrived before the menu existed, so onCreateOptionsMenu can
     * show the spinner once the item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the menu keeps its refresh item; set only for an expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open; package-visible so the callback classes can set
     * it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Tint for the control icons and texts; replaced in applyToolbarColors.
     */
    private int foregroundColor = -536870913;

    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Covers the gap between bindService and onServiceConnected, so onStart does not bind twice
     * and onStop still unbinds.
     */
    private boolean serviceStarting = false;
    /**
     * The receivers are non-null only while registered. onStart creates them and onStop
     * unregisters and clears them, so each is registered at most once.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The inflated track-info layout, kept so onPrepareDialog and onSaveInstanceState can reach
     * its views.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the dialog text, saved with the state and restored after the dialog is laid
     * out.
     */
    int trackInfoScrollY;
    /**
     * Values shown by the track-info dialog. The callbacks fill them before showDialog, and
     * onPrepareDialog copies them into the views.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched, and the task fetching them. Both are cleared on
     * success, failure and cancel, and a saved item tells onCreate that a fetch was interrupted.
     */
    AudioItem pendingAudioItem;
    BackgroundLoadTask pendingTask;
    /**
     * Declared volatile so a write from another thread is seen on the main thread. onPrepareDialog
     * does not fetch again for a live stream whose URI equals it.
     */
    volatile String lastBadHtml;

    /**
     * Last text put in the title view, kept for restoring after recreation and for telling whether
     * the no-track message is showing.
     */
    private String statusText;
    private TextView titleText;
    private TextView timeText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Track to auto-play from the launch intent, or -1; reset after the first attempt in
     * refreshAdapter or onServiceConnected.
     */
    private int autoPlayTrack = -1;

    /** Called by Radio249438LiveMetadataCallback with the station's status, or ShoutcastInfo.empty() if none. */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // The fetch is over, so the pending state is dropped before the UI work is posted; a
        // cleared item is also no longer saved in onSaveInstanceState.
        this.pendingTask = null;
        this.pendingAudioItem = null;

        // Posting through the handler runs the dialog work on the main thread, whatever thread the
        // callback came on.
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                String shoutcastText = "";
                // This is an identity comparison with the shared empty instance. A null or empty
                // result keeps only the item title and adds no station section.
                if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty())
                    trackInfoTitle = item.title;
                else {
                    final String newline = System.getProperty("line.separator");
                    // Example: item title "Station A" and song title "Song B" give "Station A", a
                    // blank line, then "Song B". An empty song title leaves only "Station A".
                    trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ?
                            item.title + newline + newline + shoutcastInfo.getSongTitle() :
                            item.title;
                    // Builds five lines joined by the platform line separator: online or offline
                    // (non-zero status means online), current and unique listeners, peak, maximum
                    // and bitrate.
                    shoutcastText = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            newline +
                            getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
                            newline +
                            getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
                            newline +
                            getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
                            newline +
                            getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                }

                trackInfoShoutcast = shoutcastText;
                // Tag fields are blanked so that values from an earlier track do not show beside
                // the station status.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // A new dialog always starts scrolled to the top.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /**
     * Builds share text for an item: the title with its non-empty artist, album and year in
     * parentheses, then the URI for a remote item, all wrapped in listening_to. Example: title
     * "Song", artist "A", album "B" gives "Song (A, B)". With no title it falls back to the URI,
     * and with neither it returns "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses are added only when at least one field has text, and commas go only
                // between the fields that are present.
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder sb = new StringBuilder(title + " (");
                    if (hasArtist) {
                        sb.append(artist);
                        if (hasAlbum)
                            sb.append(", ").append(album);
                        if (hasYear)
                            sb.append(", ").append(year);
                    } else if (hasAlbum) {
                        sb.append(album);
                        if (hasYear)
                            sb.append(", ").append(year);
                    } else {
                        sb.append(year);
                    }
                    sb.append(")");
                    title = sb.toString();
                }

                // A remote item also carries its URI, so the shared text includes the stream
                // address.
                result = item.isRemote() ? title + " " + item.uri : title;
            } else if (item.uri != null) {
                result = item.uri;
            }
        }

        // An empty result stays "", so callers can substitute the station-name fallback.
        return (result.length() > 0) ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Asks the playlist manager to load the saved file no older than maxAgeMillis. The answer
     * arrives later as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand
     * the playlist.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent(MANAGER_PREFIX + "action.LOAD", null,
                this, Radio249438_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shared by all instances; isParentReachable asks it whether the current theme is "material".
     */
    private static AndromoActivity.ThemeHelper sAndromoState = new AndromoActivity.ThemeHelper();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio249438_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return sAndromoState.matchesTheme(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Receives the bound AudioService. Most UI syncing waits for this callback, because
     * audioService stays null until then.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // Later uses still check audioService for null before calling it.
            serviceBound = true;

            updatePlaybackUi();

            // A paused track of this playlist is shown by blinking the time display.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlayerState.Paused)
                blinker.start();

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An idle service, with no playlist or an empty one, adopts this screen's playlist
                // with auto-resume off.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(serviceList);
                }

                // As in refreshAdapter, autoplay starts only when the service is stopped, or is
                // paused on a different playlist.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(serviceList));
                // An explicit track from the intent wins over the generic auto-play of track 0.
                // Both flags are cleared whether or not playback started, so each is tried only
                // once.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay)
                        playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * The state the next blinker tick will apply to the time display.
     */
    private boolean blinkVisible = false;

    /**
     * Each tick toggles the time display between visible and invisible; ticks before the view is
     * found do nothing.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeText != null) {
                timeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the activity on the main thread, so the runnables posted to it run there.
     */
    private final Handler handler = new Handler();

    /**
     * Updates the seek bar and the time from the service position once a second, and reschedules
     * itself only while the service is playing. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int progress = audioService.getPosition();
                if (seekBar != null)
                    seekBar.setProgress(progress);
                setTimeText(progress != -1 ? TimeFormat.format(progress) : "0:00");

                // The chain ends on its own once playback is no longer running.
                if (audioService.isPlaying())
                    timeText.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Finds the view on first use and does nothing if the layout lacks it.
     */
    private void setTimeText(String text) {
        if (timeText == null)
            timeText = (TextView) findViewById(R.id.time_current);

        if (timeText != null)
            timeText.setText(text);
    }

    private void setTrackTitleText(String text) {
        // statusText is updated even when the view is missing, so the saved state and the no-track
        // checks still see the latest text.
        statusText = text;
        if (titleText == null)
            titleText = (TextView) findViewById(R.id.track_title);

        if (titleText != null)
            titleText.setText(text);
    }

    /**
     * Makes the position current, gives the playlist to the service and sends a play intent
     * carrying the index. Nothing is sent if the adapter has no item at that position or the
     * service is not bound yet.
     */
    private void playTrackAt(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(TRACK_INDEX_INTENT_EXTRA_KEY, position);
            startService(intent);

            // Clearing the cached view makes updatePlaybackUi write the new now-playing text,
            // since it sets the title only when titleText is null.
            titleText = null;
            // When not yet bound, binding here lets onServiceConnected sync the UI later; when
            // bound, the UI is synced at once.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playlistConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Stores a playlist carrying key, order, repeat-off and owner in the manager's static slot. It
     * then asks the manager to fill it from the track arrays and save it to the playlist file. The
     * spinner stays until PLAYLIST_EXPANDED or an expanding error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(MANAGER_PREFIX + "action.EXPAND", null,
                getApplicationContext(), Radio249438_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = ASSET_FOLDER;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.order = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // The playlist is stored before the intent is sent, so it is already in place whenever the
        // manager handles the intent.
        Radio249438_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Radio249438_track_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Radio249438_track_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Radio249438_track_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Radio249438_track_types);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current playlist. It then
     * restores the saved scroll position and, if auto-play is pending and the service is free,
     * plays the chosen track.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio249438));
        else
            adapter.setPlaylist(playlist);

        // Uses the list index saved by savePlaybackState, or 0 when none was saved.
        if (layoutManager != null)
            layoutManager.scrollToPosition(getPreferences(MODE_PRIVATE).getInt(LIST_INDEX_PREFS_KEY, 0));

        if (playlist != null && audioService != null && (autoPlayTrack >= 0 || autoPlayPending)) {
            boolean playlistIsSame = playlist.matches(audioService.getPlaylist());
            // Autoplay starts only when the service is stopped, or is paused on a different
            // playlist. Example: paused on another playlist starts playback, while paused on this
            // one leaves it alone.
            if (audioService.isStopped() || (audioService.isPaused() && !playlistIsSame))
                playTrackAt(autoPlayTrack >= 0 ? autoPlayTrack : 0);
            autoPlayTrack = -1;
            autoPlayPending = false;
        }
    }

    /**
     * Maps service broadcasts onto the controls. Events are ignored unless the service is playing
     * this screen's playlist, so broadcasts about another playlist leave the screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("id.pritafen.dangdutkoplooffline.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.STATE");
                // The state extra must be a PlayerState name; valueOf throws for any other value.
                switch (AudioService.PlayerState.valueOf(s)) {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        showTimeSteadily();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        blinker.start();
                        break;

                    // A stopped service resets the position to 0:00 and blanks the title, unless
                    // the title shows the no-track message.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showTimeSteadily();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");
                        break;

                    // Preparing shows the new now-playing text at once and switches to the pause
                    // button, before any position arrives.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        showTimeSteadily();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    default:
                        break;
                }

                // Every state broadcast redraws the whole list, including states the switch does
                // not handle.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("id.pritafen.dangdutkoplooffline.broadcast.POSITION_CHANGED".equals(action)) {
                int position = intent.getIntExtra("id.pritafen.dangdutkoplooffline.extra.SEEK_POSITION", 0);
                if (seekBar != null)
                    seekBar.setProgress(position);
                setTimeText(TimeFormat.format(position));
            } else if ("id.pritafen.dangdutkoplooffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track message. A real text arriving while the service
                // is stopped and a title is showing blanks the title instead.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitleText(nowPlayingText);
            } else if ("id.pritafen.dangdutkoplooffline.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.ERROR_MESSAGE");
                // A null error message leaves the title as it was.
                if (errorText != null)
                    setTrackTitleText(errorText);
            }
        }
    }

    /**
     * The blinker may have left the view hidden, so it is stopped and the view is made visible.
     */
    private void showTimeSteadily() {
        if (timeText != null) {
            blinker.stop();
            timeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the manager's results. A loaded or expanded playlist replaces the local one and goes
     * to the service, a missing file triggers expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Computed before the local playlist is replaced, so it compares against the old one:
            // true when the service has no playlist or holds this screen's.
            boolean serviceJustStarted = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                            (audioService.getPlaylist().matches(playlist)));

            if ((MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                boolean loaded = (MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED").equals(action);
                Playlist newPlaylist = Radio249438_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The new playlist takes its repeat mode and order from the shared audio
                    // settings, overriding what it carried.
                    playlist.repeatMode = getRepeatModeDefault();
                    playlist.order = getShuffleMode();

                    applyPlaylistToService(playlist);
                    refreshAdapter();
                    // Only a loaded playlist is saved here; an expanded one was requested with
                    // SAVE_AFTER_EXPANDING.
                    if (loaded)
                        savePlaylist();

                    // A service that was idle or on this screen's playlist receives the new
                    // instance.
                    if (serviceJustStarted) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    if (loaded) {
                        updatePlaybackUi();
                        if (audioService != null && isPlayingThisPlaylist() &&
                                audioService.getState() == AudioService.PlayerState.Paused)
                            blinker.start();
                    }
                }
                // The spinner tracks expansion, so only the expanded result hides it.
                if (!loaded)
                    hideRefreshAction();
            } else if ((MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // With no usable saved file, the playlist is built from the track arrays instead.
                expandPlaylist();
            } else if ((MANAGER_PREFIX + "broadcast.ERROR").equals(action)) {
                String statusExtra = intent.getStringExtra(EXTRA_PREFIX + "STATUS");
                // Only an expanding error clears the spinner; other error statuses leave it
                // showing.
                if (statusExtra != null && PlaylistStatus.valueOf(statusExtra) == PlaylistStatus.ERROR_EXPANDING)
                    hideRefreshAction();
            }
        }
    }

    /** The audio settings that the screens share, where the repeat mode and order are stored. */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("id.pritafen.dangdutkoplooffline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stored names are read back with valueOf, falling back to OFF and SEQUENTIAL when absent; a
     * stored string that is not a constant name throws.
     */
    private Playlist.RepeatMode getRepeatModeDefault() {
        return Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private Playlist.PlaylistOrder getShuffleMode() {
        return Playlist.PlaylistOrder.valueOf(getAudioPreferences().getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible), the player state and the
     * current index, written synchronously by commit. Nothing is saved before the layout manager
     * exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
            editor.putInt(LIST_INDEX_PREFS_KEY, listIndex);
            if (playlist != null) {
                editor.putString(PLAYER_STATE_PREFS_KEY, playlist.playerState.name());
                editor.putInt(CURRENT_TRACK_PREFS_KEY, playlist.getCurrentIndex());
            }
            editor.commit();
        }
    }

    /**
     * The check every UI path uses; false while unbound or before a playlist exists.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Before giving a playlist to the service, carries over the service's position. When the
     * service holds a matching but different instance, the index comes from it, or is found from
     * the current item or its URI, and the player state is copied.
     */
    private void applyPlaylistToService(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isSameAs((Object) this.playlist)) {
                    // A service busy with an unrelated playlist is left untouched, and the new
                    // playlist is not applied.
                    if (!servicePlaylist.matches(playlist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service index is unset or no longer points at its current item, the
                    // item is looked up in the new playlist, first as an item and then by URI. It
                    // becomes -1 when not found or when there is no current item.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1)
                                index = playlist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid for the new list leaves its current index
                    // unchanged.
                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Puts the current playlist in the manager's static slot, then asks the manager to write it to
     * PLAYLIST_FILE.
     */
    private void savePlaylist() {
        Intent intent = new Intent(MANAGER_PREFIX + "action.SAVE", null,
                this, Radio249438_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
        Radio249438_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Replaces the refresh item with a spinner. Before the menu exists, it records the request so
     * onCreateOptionsMenu can act on it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        startProgressWhenReady = false;
    }

    /**
     * Syncs the title, time, progress ticker and buttons from the service; does nothing unless the
     * service is on this playlist.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is written only when the view is not cached, which is after
                // playTrackAt or onStop cleared it; otherwise broadcasts keep it current.
                if (titleText == null)
                    setTrackTitleText(audioService.getNowPlayingText());
                int progress = audioService.getPosition();
                setTimeText(progress != -1 ? TimeFormat.format(progress) : "0:00");
                // Starts the once-a-second ticker, which stops by itself when playback stops.
                if (audioService.isPlaying() && timeText != null)
                    timeText.postDelayed(progressRunnable, 1000);
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playback of another playlist always shows play here; exactly one of the two buttons is
        // visible.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    private boolean isNewHtml(String newHtml) {
        // True for a non-null value that differs from lastBadHtml; null never counts as new.
        return (newHtml != null) && !newHtml.equals(lastBadHtml);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio249438_activity_title);

        // The controls stub is swapped for the radio layout. With NO_ID, the inflated view keeps
        // the id set in its own layout.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null)
                musicControls.setVisibility(View.GONE);
        }

        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that content changes do not resize it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only when unset, so a value already assigned is kept.
        if (stationId == -1)
            stationId = DisplayUtils.getStationId(this);

        boolean trackInfoWasShowing = false;
        boolean gettingTrackInfo = false;
        // Restores the dialog, fetch and menu state after recreation; a saved pendingAudioItem
        // means a fetch was in progress.
        if (savedInstanceState != null) {
            trackInfoWasShowing = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_BUNDLE_KEY);
            showingTrackInfo = trackInfoWasShowing;
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML_BUNDLE_KEY);
            pendingAudioItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_BUNDLE_KEY);
            gettingTrackInfo = (pendingAudioItem != null);
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_BUNDLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_BUNDLE_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_BUNDLE_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_BUNDLE_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_BUNDLE_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_BUNDLE_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_BUNDLE_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_BUNDLE_KEY);
            if (statusText != null)
                setTrackTitleText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_BUNDLE_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_BUNDLE_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_BUNDLE_KEY);
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_INTENT_EXTRA_KEY, -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of track 0 applies only to a fresh start not opened from a notification. The
        // intent's explicit track index is read either way.
        autoPlayPending = ((savedInstanceState == null) && !fromNotification);

        // When the manager is idle, an expandable playlist is loaded from file and a fixed one is
        // built from the arrays. While the manager is busy, its pending broadcast delivers the
        // playlist.
        if (!Radio249438_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio249438_track_types, R.array.Radio249438_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: with track info showing, or a fetch interrupted, the max age is 0;
                // otherwise it is 86,400,000 ms.
                loadPlaylistWithMaxAge((showingTrackInfo || trackInfoWasShowing || gettingTrackInfo) ? 0 : ONE_DAY_MILLIS);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = ASSET_FOLDER;
                builder = builder.addTracks(this, R.array.Radio249438_track_files,
                        R.array.Radio249438_track_titles,
                        R.array.Radio249438_track_descriptions,
                        R.array.Radio249438_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.order = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshAdapter();
            }
        } else {
            // On a fresh start the refresh action is decided here; after recreation, the restored
            // flags stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio249438_track_types, R.array.Radio249438_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The spinner comes back if an expansion is still running.
            if (Radio249438_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // -1 makes applyToolbarColors take the colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds to the service, with player type 3 in the intent, unless it is already bound or
     * binding. Each receiver is registered once, and updatePlaybackUi covers a service that is
     * already bound.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("id.pritafen.dangdutkoplooffline.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("id.pritafen.dangdutkoplooffline.extra.PLAYER_TYPE", 3);
            bindService(intent, playlistConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("id.pritafen.dangdutkoplooffline.broadcast.STATE_CHANGED");
            filter.addAction("id.pritafen.dangdutkoplooffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("id.pritafen.dangdutkoplooffline.broadcast.POSITION_CHANGED");
            filter.addAction("id.pritafen.dangdutkoplooffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED");
            filter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED");
            filter.addAction(MANAGER_PREFIX + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updatePlaybackUi();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and current track are stored on every pause, before the screen can be
        // stopped.
        savePlaybackState();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, unbinds,
        // unregisters both receivers and drops cached views.
        super.onStop();

        if (playlistExpandable && !Radio249438_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (serviceBound || serviceStarting) {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again when next used, and a null titleText also lets
        // updatePlaybackUi rewrite the title.
        titleText = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled with interruption and forgotten along with its item.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingAudioItem = null;

        audioService = null;
        // A time display still blinking for a paused track stops with the screen.
        blinker.stop();

        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to an expandable playlist re-reads the manager's status. EXPANDED expands
        // again, SAVED reloads with the one-day limit, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus playlistStatus = Radio249438_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylistWithMaxAge(ONE_DAY_MILLIS);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Saving the pending item is how onCreate learns that a fetch was interrupted.
        if (pendingAudioItem != null)
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_BUNDLE_KEY, pendingAudioItem);
        savedInstanceState.putString(LAST_BAD7_HTML_BUNDLE_KEY, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_BUNDLE_KEY, showingTrackInfo);
        // The live scroll offset is read from the open dialog. When the dialog is not open, no
        // offset is saved and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_BUNDLE_KEY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_BUNDLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_BUNDLE_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_BUNDLE_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_BUNDLE_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_BUNDLE_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_BUNDLE_KEY, trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_BUNDLE_KEY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_BUNDLE_KEY, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_BUNDLE_KEY, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_BUNDLE_KEY, statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem share = menu.findItem(R.id.share);
        if (share != null) {
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            share.setIcon(R.drawable.ic_share_black_24dp);
        }

        // The refresh item is kept only when needed, and a spinner requested before the menu
        // existed is shown now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.share: {
                // Share text prefers the service's now-playing text (unless it is the no-track
                // message) plus a remote item's URI. It then falls back to the playlist's current
                // item, and finally to the station name.
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String serviceText = audioService.getNowPlayingText();
                    if (serviceText != null && (serviceText.length() > 0) &&
                            !serviceText.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, serviceText);
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                share(shareText.length() == 0 ?
                        getString(R.string.listening_to, DisplayUtils.getStationName(this, stationId)) : shareText);
                return true;
            }

            // Refresh stores the scroll position before the playlist is rebuilt.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                return true;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;

            case R.id.stop:
                // Without a bound service, the stop item does nothing.
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void share(String text) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(sendIntent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The framework creates each dialog once per id until it is removed. The view is
                // kept so onPrepareDialog can refill it on each show.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so onPrepareDialog and the
                                // saved state treat the dialog as closed.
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

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog rather than dismissing it, so
                // the next showDialog builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingAudioItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /** Shows a section's heading, line and text when it has a value, and hides them otherwise. */
    private void showSection(int headingId, int lineId, int textId, String value) {
        // Example: an empty year hides the year heading, line and text, while a year of "B" shows
        // all three with that text.
        int visibility = (value != null) && (value.length() > 0) ? View.VISIBLE : View.GONE;
        View heading = trackInfoView.findViewById(headingId);
        if (heading != null)
            heading.setVisibility(visibility);
        View line = trackInfoView.findViewById(lineId);
        if (line != null)
            line.setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        if (text != null) {
            if (visibility == View.VISIBLE)
                text.setText(value);
            text.setVisibility(visibility);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // The views are filled only while showingTrackInfo is set; an empty title shows the
            // no-title string.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                    titleTextView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
                // The saved offset is applied after layout by posting, and only when there is a
                // description to scroll.
                final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scroll != null && trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    scroll.post(new Runnable() {
                        @Override
                        public void run() {
                            scroll.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog is what starts the fetch, so each show starts one task
            // for pendingAudioItem. A dialog restored after recreation is prepared again, so the
            // fetch restarts for the restored item.
            final AudioItem item = pendingAudioItem;
            // With no item, the dialog is removed and an error toast shown, both posted to run
            // after preparation returns.
            if (item == null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Radio249438.this,
                                R.string.error_unable_to_load_selected_audio_item, Toast.LENGTH_LONG).show();
                    }
                });
            } else if (item.type.isLiveStream()) {
                // A station whose page failed before (Radio249438LiveMetadataCallback keeps it in lastBadHtml) is not asked again.
                if (isNewHtml(item.uri)) {
                    // The task gets the stream URI, and its callback fills the station section
                    // through showTrackInfo.
                    pendingTask = new LiveMetadataTask(new Radio249438LiveMetadataCallback(this, item));
                    pendingTask.execute(item.uri);
                } else {
                    handler.post(new Radio249438ShowTrackInfoRunnable(this, item));
                }
            } else if (item.isAsset()) {
                // Asset tracks are read through a file descriptor. The path is the item URI,
                // prefixed by the playlist's audio folder when one is set: folder "f" and URI
                // "a.mp3" give "f/a.mp3".
                pendingTask = new AssetMetadataTask(new Radio249438TrackInfoCallback(this, item));
                try {
                    String assetPath = playlist.audioFolder;
                    pendingTask.execute(getAssets().openFd((assetPath == null || "".equals(assetPath)) ?
                            item.uri : assetPath + "/" + item.uri));
                } catch (IOException e) {
                    e.printStackTrace();
                    pendingTask = null;
                    pendingAudioItem = null;
                    handler.post(new Radio249438TrackInfoErrorRunnable(this));
                }
            } else {
                // Every other item is treated as a file and read from its URI.
                pendingTask = new FileMetadataTask(new Radio249438TrackInfoCallback(this, item));
                pendingTask.execute(item.uri);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int foregroundColor) {
        // -1 means no swatch colour, so the controls background is left as it is.
        if (swatchColor != -1) {
            LinearLayout parent = (LinearLayout) findViewById(R.id.music_controls);
            if (parent != null)
                parent.setBackgroundColor(swatchColor);
        }
        applyToolbarColors(foregroundColor);
    }

    private void applyToolbarColors(int foregroundColor) {
        // -1 takes the primary colour of the toolbar theme, keeping the previous colour when no
        // theme is set; any other value is used as given. The colour tints the three control icons
        // and colours the title and time texts.
        if (foregroundColor == -1) {
            int primaryThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (primaryThemeId != 0)
                this.foregroundColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, primaryThemeId));
        } else
            this.foregroundColor = foregroundColor;

        for (int id : new int[]{R.id.play, R.id.pause, R.id.stop}) {
            ImageView image = (ImageView) findViewById(id);
            if (image != null)
                image.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        for (int id : new int[]{R.id.track_title, R.id.time_current}) {
            TextView text = (TextView) findViewById(id);
            if (text != null)
                text.setTextColor(this.foregroundColor);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position >= 0)
            playTrackAt(position);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Menu item ids carry the playlist position. Group 6 asks for track info and is offered
        // only for an existing item, while group 4 shares; onContextItemSelected matches both.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set in onCreateItemContextMenu, and -1 goes to the
        // default handling.
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The pending item must be set before showDialog, because onPrepareDialog
                        // reads it to start the fetch.
                        pendingAudioItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            case 4:
                if (playlist == null)
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                else if (playlist.getItem(index) == null)
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                else {
                    // An empty build result falls back to the station name, as in the share menu.
                    String shareText = buildNowPlayingText(playlist.getItem(index));
                    share(shareText.length() == 0 ?
                            getString(R.string.listening_to, DisplayUtils.getStationName(this, stationId)) : shareText);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Every button needs the bound service to build its intent, so clicks before binding do
        // nothing.
        if (audioService == null)
            return;
        if (id == R.id.play) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // Play resumes at the playlist's current index, or at 0 when there is no playlist.
            intent.putExtra(TRACK_INDEX_INTENT_EXTRA_KEY, (playlist != null) ? playlist.getCurrentIndex() : 0);
            intent.putExtra("id.pritafen.dangdutkoplooffline.extra.PLAYER_TYPE", 3);
            startService(intent);
        } else if (id == R.id.pause) {
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }
}
