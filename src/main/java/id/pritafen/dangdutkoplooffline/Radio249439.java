/*
 * Runs a radio screen that lists a station playlist in a RecyclerView and controls a bound
 * AudioService by sending it play, pause, stop, previous and next intents. The playlist is built
 * straight from resource arrays, or, when Playlist.isExpandable holds, requested from
 * Radio249439_PlaylistManager, which loads a saved JSON file or expands the tracks and answers by
 * local broadcast to PlaylistManagerReceiver. AudioServiceReceiver copies the service's state,
 * position and now-playing text into the title, time text, seek bar and play/pause buttons, but
 * only while the service holds a playlist that matches this one. onStart binds the service and
 * registers three local receivers; onStop saves the playlist, unbinds and unregisters them, and
 * onPause stores the scroll index and player state in preferences. A per-track context menu opens
 * a track info dialog fed by a background metadata task and offers ringtone, notification, alarm
 * and share actions behind permission prompts.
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

public class Radio249439 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {
    /**
     * Request codes for the storage permission prompt. saveTrackAsSound passes its sound type as
     * the request code, so onRequestPermissionsResult can tell from the code alone which kind of
     * sound to set once access is granted.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it and retries
     * the pending sound request when access was given.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. The progress dialog for
     * fetching info is shown first, and showTrackInfo replaces it with the info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Bundle key for pendingAudioItem; its presence after recreation means a metadata fetch was
     * running, which onCreate turns into gettingTrackInfo.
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
     * Keys in the preferences file from getAudioPreferences, holding the shuffle order and repeat
     * mode as enum names.
     */
    private static final String PLAYLIST_MODE_PREFS_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREFS_KEY = "REPEAT_MODE";
    /**
     * Keys in this activity's own getPreferences file, written by savePlaybackState;
     * refreshAdapter reads the list index back to restore the scroll position.
     */
    private static final String LIST_INDEX_PREFS_KEY = "listIndex";
    private static final String PLAYER_STATE_PREFS_KEY = "playerState";
    private static final String CURRENT_TRACK_PREFS_KEY = "currentTrack";
    /**
     * Extra carrying the list position on play intents sent to the audio service.
     */
    private static final String TRACK_INDEX_INTENT_EXTRA_KEY = "id.pritafen.dangdutkoplooffline.extra.TRACK_INDEX";
    /**
     * Launch extra naming a track to play on arrival; -1, its default, means none.
     */
    private static final String AUTO_PLAY_TRACK_INTENT_EXTRA_KEY = "AutoPlayTrack";
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 until onCreate resolves it through DisplayUtils; the share actions use it to name the
     * station when no track text exists.
     */
    int stationId = -1;
    /**
     * Sound type and track index waiting on a permission prompt or the write-settings screen; -1
     * in both means nothing is pending. Every path that ends a request resets both.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Whether the playlist comes from the manager rather than the resource arrays; decides saving
     * in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set only for a fresh launch not opened from a notification; the first bound service or
     * loaded playlist then starts track 0.
     */
    private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;
    private PlayerType playerType = PlayerType.STREAM;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for before the options menu existed, so
     * onCreateOptionsMenu can show it then. Also saved in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; true only for an expandable playlist.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheStatusListener cacheSession;
    /**
     * One Toast is kept and reused so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyToolbarColors, which onCreate calls with -1 so the colour is taken from
     * the toolbar theme.
     */
    private int foregroundColor = -536870913;
    private int accentColor = -536870913;

    private static boolean enabled = true;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can outlive a
     * disconnect.
     */
    private AudioService audioService;
    /**
     * serviceStarting is raised as soon as a bind is requested, so onStart does not bind twice
     * while the connection is pending and onStop still unbinds a bind that has not yet connected.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Gates for the context menu entries and their handlers; ringtone, notification and alarm
     * start off, share starts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Inflated by onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Content of the track info dialog, kept in fields and in the instance-state bundle so the
     * dialog reopens with the same text and scroll offset after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null only between opening the progress dialog and
     * showTrackInfo, a cancel, or a failed asset open.
     */
    AudioItem pendingAudioItem;
    BackgroundLoadTask pendingTask;
    /**
     * volatile, so a value written on any thread is seen when isNewHtml reads it on the UI thread.
     * Saved and restored through the instance-state bundle.
     */
    volatile String lastBadHtml;

    /**
     * Called from the metadata callbacks; the dialog work is posted to the handler so it runs on
     * the thread that created the activity, whichever thread delivers the result.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // Cleared at once so onSaveInstanceState stops recording a fetch in progress and onDestroy
        // does not cancel a task that has finished.
        this.pendingTask = null;
        this.pendingAudioItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog also discards the cached progress dialog, so the next info
                    // request builds a fresh one through onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastText = "";
                    // ShoutcastInfo.empty() is compared by identity and treated like null: only
                    // the item title is shown and the stream details stay empty.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty())
                        trackInfoTitle = item.title;
                    else {
                        final String newline = System.getProperty("line.separator");
                        // With an item titled "Radio X" and a song title "Song", the title becomes
                        // "Radio X", two line separators, then "Song". An empty song title leaves
                        // just "Radio X".
                        trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ?
                                item.title + newline + newline + shoutcastInfo.getSongTitle() :
                                item.title;
                        // A non-zero status picks the online text; the listener counts and bitrate
                        // follow, one per line, built from formatted string resources.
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
                    // Artist, album and year are cleared so values from an earlier file track
                    // never show for this item; onPrepareDialog hides any section whose text is
                    // empty.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // The scroll offset is reset so the new info opens at the top; onPrepareDialog
                    // posts a scroll to this value.
                    trackInfoScrollY = 0;
                    // onPrepareDialog fills the views only while this flag is set, so it must be
                    // raised before showDialog runs.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Builds the share text for one item. For example, title "Song" with artist "A" and year
     * "2000" gives "Song (A, 2000)", and a URL item then appends a space and its uri. With no
     * title the uri is used alone. With neither, the text is empty.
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

                // Parentheses are added only when at least one of artist, album or year is
                // present; with only album "B" the text becomes "Song (B)".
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
                    } else if (hasYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                    title = sb.toString();
                }

                // title is non-empty on this path, so a remote item always gets a space before its
                // uri; a local item keeps just the title text.
                result = item.isRemote() ?
                        (title.length() > 0 ? title + " " : title) + item.uri :
                        title;
            } else {
                // With no title, the uri alone is used when it is non-empty; otherwise result
                // stays empty.
                String desc = item.uri;
                if (desc != null && desc.length() > 0)
                    result = item.uri;
            }
        }

        // The text is wrapped in the listening_to string; an empty result returns "" so callers
        // fall back to the station name.
        return (result.length() > 0) ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once external storage may be written.
     * Without access it asks, first explaining through a dialog when the system says a rationale
     * is due; the permission result then resumes through onRequestPermissionsResult.
     */
    private void saveTrackAsSound(int type, int index) {
        // Stored before any prompt so the track index survives until onRequestPermissionsResult or
        // onActivityResult picks it up.
        this.pendingSoundType = type;
        this.pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        (dialog, which) -> {
                            switch (which) {
                                // default falls into the negative case, so any button other than
                                // OK drops the pending request.
                                default:
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingSoundType = -1;
                                    pendingTrackIndex = -1;
                                    break;

                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingSoundType is the request code, the same value as the
                                    // type this call received.
                                    ActivityCompat.requestPermissions(Radio249439.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingSoundType);
                                    break;
                            }
                        },
                        (dialog) -> {
                            pendingSoundType = -1;
                            pendingTrackIndex = -1;
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // The request code maps to a RingtoneManager type; an unknown type does nothing but
            // still clears the pending values below.
            switch (type) {
                case PERMISSION_REQUEST_RINGTONE:
                    startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_ALARM_SOUND:
                    startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing a maximum age. onCreate
     * passes 0 while track info was shown or being fetched and otherwise one day, 60*60*24*1000 =
     * 86,400,000 ms. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent("id.pritafen.dangdutkoplooffline.Radio249439.PlaylistManager.action.LOAD", null,
                this, Radio249439_PlaylistManager.class);
        intent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME", "Radio249439_playlist.json");
        intent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shared across instances; isParentReachable asks it whether this activity uses the "material"
     * theme.
     */
    private static AndromoActivity.ThemeHelper sAndromoState = new AndromoActivity.ThemeHelper();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio249439_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens are read from a string array resource rather than fixed in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return sAndromoState.matchesTheme(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private AudioCacheService cacheService;

    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance comes through the ServiceBinder reference and may be null; each
            // later use below checks audioService first.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // A paused service already on this playlist makes the time text blink at once, without
            // waiting for a state broadcast.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlayerState.Paused)
                if (blinker != null) blinker.start();

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no tracks takes this screen's playlist; auto-resume is turned off
                // and the same player type value 3 used elsewhere in this class is set.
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

                // Autoplay waits until the service is bound, because playTrackAt does nothing
                // without it, and as in refreshAdapter starts only when the service is stopped, or
                // is paused on a different playlist. autoPlayTrack is reset to -1 and
                // autoPlayPending is cleared so the request runs once per launch.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(serviceList));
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

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private boolean cacheBound;

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Two file names are passed in order: the service switches to the shared
            // "audio_cache.dat" first, then is given the per-screen file to merge and delete.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Radio249439_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    private int toolbarColor;
    private String statusText;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;
    private TextView titleText;
    private TextView timeText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Taken from the launch intent in onCreate; reset to -1 after one autoplay attempt in
     * refreshAdapter or onServiceConnected.
     */
    private int autoPlayTrack = -1;

    /**
     * Background pass that reconciles the cache service's records with files on disk and with what
     * the audio service is playing. It returns whether any record changed, and onPostExecute then
     * redraws the list. The activity field must be set before execute, since doInBackground reads
     * it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio249439 activity;

        @Override
        protected final void onCancelled() {}

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true whenever a record is rewritten; onPostExecute redraws the list only in
            // that case.
            boolean changed = false;

            // Nothing is checked without both a playlist and a bound cache service; the result
            // stays false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // The service's current item is used only when it plays this playlist;
                    // otherwise an empty item stands in so sameItem is false for every row.
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem serviceAudioItem = samePlaylist ? activity.audioService.getCurrentItem() :
                        AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    // isCancelled is checked on every item, so cancel(true) from onStop stops the
                    // pass between items.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String fromUri = item.uri;
                            final boolean sameItem = item.isSameAs(serviceAudioItem);

                            if (activity.cacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);

                                if (cacheItem.downloaded) {
                                    // With caching disabled this test is false, so every record
                                    // marked downloaded is reset to not completed.
                                    boolean downloadedAudioExists = cacheEnabled &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachedPath(
                                                    cacheItem.fileName)).exists();

                                    if (!downloadedAudioExists) {
                                        activity.cacheService.setItemCompleted(fromUri, false);
                                        changed = true;
                                    }
                                } else {
                                    // A record in DOWNLOADED state without the downloaded flag is
                                    // settled by the file check: an existing file marks it
                                    // completed, a missing one resets the state to NONE.
                                    if ((cacheItem.state == CacheItem.CacheState.DOWNLOADED)) {
                                        boolean downloadedAudioExists = cacheEnabled &&
                                                activity.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getCachedPath(
                                                        cacheItem.fileName)).exists();

                                        if (downloadedAudioExists)
                                            activity.cacheService.setItemCompleted(fromUri, true);
                                        else {
                                            activity.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued items start downloading only when auto-download is on,
                                // the item is cacheable and it is not a live stream.
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.downloadItem(item.uri);
                                        }
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!samePlaylist || !sameItem) {
                                        activity.cacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while it plays,
                            // PAUSED while paused, whether or not it is downloaded; a stopped
                            // player leaves the record as it is.
                            if (samePlaylist && sameItem) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState state = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.cacheService.setItemState(fromUri, state);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the disk checks run; playback states are
                    // left alone.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String fromUri = item.uri;

                            if (activity.cacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);

                                if (cacheItem.downloaded) {
                                    boolean downloadedAudioExists = cacheEnabled &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachedPath(
                                                    cacheItem.fileName)).exists();

                                    if (!downloadedAudioExists) {
                                        activity.cacheService.setItemCompleted(fromUri, false);
                                        changed = true;
                                    }
                                } else if ((cacheItem.state == CacheItem.CacheState.DOWNLOADED)) {
                                    boolean downloadedAudioExists = cacheEnabled &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachedPath(
                                                    cacheItem.fileName)).exists();

                                    if (downloadedAudioExists)
                                        activity.cacheService.setItemCompleted(fromUri, true);
                                    else {
                                        activity.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Boxed so it can travel through the untyped AsyncTask result to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled pass or one with no changes leaves the list untouched.
            boolean dirty = ((Boolean)result).booleanValue();
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Flipped on each blinker tick, so the time text alternates between visible and invisible
     * while the track is paused.
     */
    private boolean blinkVisible = false;

    /**
     * Started when this playlist is paused and stopped on playing, stopped, preparing and in
     * onDestroy, each time with the time text made visible again.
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
     * Created with the activity, so posted runnables run on that thread's looper, the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position once a second. It reschedules itself only while the service
     * reports playing, so a pause or stop ends the loop after one more update.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // A position of -1 means none is known, so the text shows "0:00".
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else {
                    int progress = audioService.getPosition();
                    if (progress != -1)
                        setTimeText(TimeFormat.format(progress));
                    else
                        setTimeText("0:00");

                    if (audioService.isPlaying())
                        timeText.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Finds the view on first use and caches it; without the view the call does nothing.
     */
    private void setTimeText(String text) {
        if (timeText == null)
            timeText = (TextView) findViewById(R.id.time_current);

        if (timeText != null)
            timeText.setText(text);
    }

    /**
     * statusText is kept even when the view is missing, so it is saved in the bundle and compared
     * against the no-track text by the receivers.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (titleText == null)
            titleText = (TextView) findViewById(R.id.track_title);

        if (titleText != null)
            titleText.setText(text);
    }

    /**
     * Plays a list position: it moves the playlist's current index, takes the row's item from the
     * adapter, and only when both an item and a service exist hands the service this playlist and
     * sends a play intent with that index.
     */
    private void playTrackAt(int position) {
        if ((playlist != null)) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(TRACK_INDEX_INTENT_EXTRA_KEY, position);
            startService(intent);

            // Clearing titleText makes updatePlaybackUi write the new now-playing text, since it
            // sets the title only when the view is not yet cached.
            titleText = null;
            // After a disconnect audioService can be non-null while serviceBound is false, so the
            // same intent is used to bind again; once bound, onServiceConnected refreshes the
            // screen.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playlistConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Names the sound type for error toasts. Only the three RingtoneManager types reach it from
     * startSetRingtoneService; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        String action = "Radio";
        return action.toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist through the manager: an empty automatic playlist with the fixed key
     * and saved shuffle order is registered as the manager's current playlist, then an EXPAND
     * intent carries the four track resource arrays and asks for a save afterwards. The refresh
     * spinner stays until PLAYLIST_EXPANDED or an expand error hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("id.pritafen.dangdutkoplooffline.Radio249439.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio249439_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same key as the playlist built directly from the arrays in onCreate.
        builder.key = "Radio249439/radio_playlist_888270_677140_249439";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.order = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist playlist = builder.build();

        // Registered before the intent is sent; PLAYLIST_EXPANDED later reads the manager's
        // current playlist back.
        Radio249439_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio249439_track_files);
        intent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio249439_track_titles);
        intent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio249439_track_descriptions);
        intent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio249439_track_types);
        intent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME", "Radio249439_playlist.json");
        intent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Puts the current playlist in the list, restores the saved scroll position, then handles any
     * pending autoplay. The adapter is created once and only has its playlist swapped afterwards.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                        this, this, playlist,
                        R.layout.audio_list_row_radio249439);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // The index saved by savePlaybackState, or 0 on a first run.
            int listIndex = preferences.getInt(LIST_INDEX_PREFS_KEY, 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Autoplay needs both a playlist and a service; otherwise the request stays for
        // onServiceConnected. An explicit track wins over the pending default of track 0.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistIsSame = playlist.matches(audioService.getPlaylist());
                // Playback starts only when the service is idle, or paused on another playlist;
                // for example a launch with AutoPlayTrack 2 and a stopped service plays position
                // 2, while a service already playing this playlist is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsSame)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistIsSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsSame)) {
                    playTrackAt(0);
                }
            } else {
                // Neither request is waiting, so the flag below needs no reset.
                return;
            }

            // Both autoplay paths end here, so the request is tried only once.
            autoPlayPending = false;
        }
    }

    /**
     * Mirrors service broadcasts into the controls. Every broadcast is ignored unless the service
     * holds a playlist matching this one, so another screen's playback never changes these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("id.pritafen.dangdutkoplooffline.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.STATE");
                int playerTypeExtra = intent.getIntExtra(
                        "id.pritafen.dangdutkoplooffline.extra.PLAYER_TYPE", 0);

                // An extra that names no PlayerState makes Enum.valueOf throw.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(s);
                switch (state) {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinker != null && timeText != null) {
                            blinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and starts blinking the time text.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    // Stopped resets the seek bar and time to zero and shows the play button.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinker != null && timeText != null) {
                            blinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked unless it already shows the no-track text, which is
                        // kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");

                        break;

                    // Preparing shows the service's now-playing text, the pause button and a
                    // zeroed position before playback begins.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        if (blinker != null && timeText != null) {
                            blinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    default:
                        break;
                }

                // Rows reflect the new player state, so every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

                return;
            }

            if ("id.pritafen.dangdutkoplooffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position broadcasts move the seek bar when there is one; the time text is
                    // updated either way. A missing extra reads as 0.
                    int position = intent.getIntExtra("id.pritafen.dangdutkoplooffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormat.format(position));
                    return;
                } else {
                    int position = intent.getIntExtra("id.pritafen.dangdutkoplooffline.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormat.format(position));
                    return;
                }
            }

            if ("id.pritafen.dangdutkoplooffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track string. A non-empty text arriving
                // while the service is stopped blanks the title, unless the no-track text is
                // showing, which stays.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitleText(nowPlayingText);
                return;
            }

            if ("id.pritafen.dangdutkoplooffline.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // An error message replaces the title; a broadcast without a message changes nothing.
            if ("id.pritafen.dangdutkoplooffline.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.ERROR_MESSAGE");
                if (errorText != null)
                    setTrackTitleText(errorText);
                return;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("id.pritafen.dangdutkoplooffline.SetRingtoneService.RINGTONE_SET".equals(action)) {}

            if ("id.pritafen.dangdutkoplooffline.SetRingtoneService.ERROR".equals(action)) {}
        }
    }

    /**
     * Handles the playlist manager's answers: loaded or expanded playlists are installed, a failed
     * load starts an expansion, and errors only control the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Computed before the playlist field is replaced: true when the service has no
            // playlist or one matching the playlist held so far.
            boolean serviceJustStarted = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                            (audioService.getPlaylist().matches(playlist)));

            if ("id.pritafen.dangdutkoplooffline.Radio249439.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The stored repeat and shuffle preferences override whatever the loaded playlist
                // carried.
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.PlaylistOrder orderMode = getShuffleMode();

                Playlist newPlaylist = Radio249439_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = orderMode;

                    // Runs before refreshAdapter, so any autoplay there sees the current index and
                    // state copied from the service.
                    applyPlaylistToService(playlist);
                    refreshAdapter();
                    // The loaded playlist, now carrying the preference modes, is written back
                    // through the manager.
                    savePlaylist();

                    if (serviceJustStarted) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }

                return;
            }

            if ("id.pritafen.dangdutkoplooffline.Radio249439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the tracks are expanded from the resource
                // arrays instead.
                expandPlaylist();
                return;
            }

            if ("id.pritafen.dangdutkoplooffline.Radio249439.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.PlaylistOrder orderMode = getShuffleMode();

                Playlist newPlaylist = Radio249439_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = orderMode;

                    // No savePlaylist here; the EXPAND intent already carried
                    // SAVE_AFTER_EXPANDING.
                    applyPlaylistToService(playlist);
                    refreshAdapter();

                    if (serviceJustStarted) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Hidden even when the manager returned no playlist, so the spinner never stays up
                // after an expand finishes.
                hideRefreshAction();

                return;
            }

            if ("id.pritafen.dangdutkoplooffline.Radio249439.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No action necessary
                return;
            }

            if ("id.pritafen.dangdutkoplooffline.Radio249439.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // The status extra is an enum name; only an expand error changes the screen,
                    // by hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);

                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
                return;
            }
        }
    }

    /**
     * A fixed file name not tied to this class, unlike getPreferences, which savePlaybackState
     * uses for the list index.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("id.pritafen.dangdutkoplooffline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * OFF when nothing is stored; a stored name that matches no RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatModeDefault() {
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
            return Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE_PREFS_KEY, Playlist.RepeatMode.OFF.name()));
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Enum.valueOf never returns null, so when preferences exist the stored or SEQUENTIAL order is
     * returned; the playlist and service fallbacks apply only if no preferences object is
     * returned.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        Playlist.PlaylistOrder result = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
            result = Playlist.PlaylistOrder.valueOf(preferences.getString(PLAYLIST_MODE_PREFS_KEY, Playlist.PlaylistOrder.SEQUENTIAL.name()));
        if (result != null)
            return result;

        if (playlist != null)
            return playlist.order;

        else if (audioService != null)
            return audioService.getPlaylistOrder();
        else
            return Playlist.PlaylistOrder.SEQUENTIAL;
    }

    /**
     * Stores the first fully visible row, the playlist's player state and its current index.
     * Nothing is written before the layout manager exists; an empty list reports NO_POSITION,
     * which is saved as 0.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_PREFS_KEY, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_PREFS_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_PREFS_KEY, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The guard for every broadcast and UI update tied to playback: a service exists, a playlist
     * exists, and the service's playlist matches it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()));
    }

    // Keeps the service's current track and state when it already plays this playlist
    private void applyPlaylistToService(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isSameAs((Object) this.playlist)) {
                    // A service on another playlist keeps its own; this one is not handed over.
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    // The service's index is trusted only when it points at the service's current
                    // item. Otherwise the item is looked up in this playlist, first as an item and
                    // then by uri; for example an index of 3 while the service plays the track at
                    // 4 gives 4 here.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves this playlist's own current index
                    // unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copies the service's player state so the rows draw the right playing or paused
                // marks.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Registers this playlist with the manager, then asks it to write the playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("id.pritafen.dangdutkoplooffline.Radio249439.PlaylistManager.action.SAVE", null,
                this, Radio249439_PlaylistManager.class);
        intent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME",
                "Radio249439_playlist.json");
        Radio249439_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Below API 23 there is no runtime check on writing system settings, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A device without a TelephonyManager is treated as having a phone; otherwise PHONE_TYPE_NONE
     * means no phone. Ringtones are offered only when this holds.
     */
    private boolean hasPhoneService() {
        boolean phoneService;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            phoneService = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            phoneService = true;
        }

        return phoneService;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for a ringtone, a phone is present; each failure ends with a
     * long toast. Only then does SetRingtoneService receive the item, the playlist's audio folder
     * and the RingtoneManager type.
     */
    private void startSetRingtoneService(int trackIndex, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        Playlist playlist = this.playlist;
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(trackIndex) ?
                    playlist.getItem(trackIndex) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("id.pritafen.dangdutkoplooffline.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("id.pritafen.dangdutkoplooffline.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                intent.putExtra("id.pritafen.dangdutkoplooffline.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Puts a progress bar in place of the refresh icon. Before the menu exists the request is
     * remembered and onCreateOptionsMenu shows it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    /**
     * Also drops a remembered request, so a menu created later shows the plain icon.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        startProgressWhenReady = false;
    }

    /**
     * Syncs title, time and buttons with the service, but only for this playlist. With a track
     * loaded it writes the title when the view is not yet cached and starts the position loop
     * while playing; without a track the time shows "0:00".
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (titleText == null)
                    setTrackTitleText(audioService.getNowPlayingText());
                int progress = audioService.getPosition();
                if (progress != -1)
                    setTimeText(TimeFormat.format(progress));
                else
                    setTimeText("0:00");
                if (audioService.isPlaying()) {
                    if (timeText != null)
                        timeText.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // A playing service on another playlist still shows the play button here.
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

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {
        // Both buttons share one listener, which tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * True only for a non-null value that differs from lastBadHtml. A null value never counts.
     */
    private boolean isNewHtml(String newHtml) {
        return (newHtml != null) && !newHtml.equals(lastBadHtml);
    }

    /**
     * Null or empty messages are ignored; otherwise the single kept toast gets the text and is
     * shown again.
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
     * Records the pending sound and asks to open the system write-settings screen for this
     * package; onActivityResult carries on when the user returns.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingSoundType = type;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                (dialog, which) -> {
                    switch (which) {
                        default:
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingSoundType = -1;
                            pendingTrackIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:id.pritafen.dangdutkoplooffline"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                    }
                },
                (dialog) -> {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                });
    }

    /**
     * Applies the order to both this playlist and the service's playlist, then stores it so later
     * playlists load with it; a toast appears only when a message is given.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder mode, String toastMessage) {
        if (playlist != null)
            playlist.order = mode;
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.order = mode;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREFS_KEY, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * The service applies the mode through setRepeatMode, the local playlist gets the field, and
     * the preference stores it for playlists loaded later.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREFS_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * The request code is the sound type chosen in saveTrackAsSound; a grant sets that sound for
     * pendingTrackIndex. The pending values are cleared after every result, granted or not,
     * including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSION_REQUEST_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSION_REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingSoundType = -1;
        pendingTrackIndex = -1;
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio249439_activity_title);

        // The controls come from a ViewStub; with NO_ID the inflated root keeps whatever id its
        // own layout gives it, and the stub is hidden if inflation returns nothing.
        ViewStub musicControls =
                (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(android.view.View.NO_ID);
            View musicControlsView = musicControls.inflate();
            if (musicControlsView == null)
                musicControls.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The list view is dereferenced at once, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1)
            stationId= DisplayUtils.getStationId(this);

        boolean trackInfoWasShowing = false;
        boolean gettingTrackInfo = false;
        // Restores the track info dialog state, the last recorded uri string, a fetch in progress,
        // the title text and the refresh menu flags saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            trackInfoWasShowing = savedInstanceState.getBoolean(
                    SHOWING_TRACK_INFO_BUNDLE_KEY);
            showingTrackInfo = trackInfoWasShowing;
            lastBadHtml =
                    savedInstanceState.getString(LAST_BAD7_HTML_BUNDLE_KEY);
            pendingAudioItem = savedInstanceState.getParcelable(
                    GETTING_TRACK_INFO_BUNDLE_KEY);
            // A saved pendingAudioItem means the progress dialog was up; the playlist load below
            // then uses a maximum age of 0.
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
            startProgressWhenReady =
                    savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_BUNDLE_KEY);
            needRefreshAction =
                    savedInstanceState.getBoolean(NEED_REFRESH_ACTION_BUNDLE_KEY);
            playlistExpandable =
                    savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_BUNDLE_KEY);
        }

        boolean fromNotification = false;
        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_INTENT_EXTRA_KEY, -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay of the first track is meant only for a fresh launch, not a recreation or a
        // return from the playback notification.
        autoPlayPending = ((savedInstanceState == null) && !fromNotification);

        // When the manager is idle, the screen decides how to get its playlist; while it is
        // loading or expanding, its broadcast will deliver the result instead.
        if (!Radio249439_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Radio249439_track_types,
                            R.array.Radio249439_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 0 while track info was involved and otherwise one day,
                // 86,400,000 ms.
                loadPlaylistWithMaxAge((showingTrackInfo || trackInfoWasShowing || gettingTrackInfo) ? 0 : (long)60 * 60 * 24 * 1000);
            } else {
                // A playlist that cannot expand is built at once from the four resource arrays
                // with the saved shuffle order and repeat off, then shown.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Radio249439/radio_playlist_888270_677140_249439";
                builder = builder.addTracks(this, R.array.Radio249439_track_files,
                        R.array.Radio249439_track_titles,
                        R.array.Radio249439_track_descriptions,
                        R.array.Radio249439_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.order = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshAdapter();
            }
        } else {
            // On a fresh launch with the manager busy, expandability is still worked out so the
            // refresh item appears; after recreation the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio249439_track_types,
                                R.array.Radio249439_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio249439_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).
                getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 makes applyToolbarColors use the toolbar theme colour until onToolbarSwatchReady
        // supplies one.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Refreshed on every start, so a changed preference applies when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only once per start; BIND_AUTO_CREATE creates the service if it is not running,
        // and the START intent carries the same player type 3 used for playback.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("id.pritafen.dangdutkoplooffline.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("id.pritafen.dangdutkoplooffline.extra.PLAYER_TYPE",
                    3);
            bindService(intent, playlistConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, so every start registers exactly one of each.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("id.pritafen.dangdutkoplooffline.broadcast.STATE_CHANGED");
            filter.addAction("id.pritafen.dangdutkoplooffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("id.pritafen.dangdutkoplooffline.broadcast.POSITION_CHANGED");
            filter.addAction("id.pritafen.dangdutkoplooffline.broadcast.TRACK_CHANGED");
            filter.addAction("id.pritafen.dangdutkoplooffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver,
                        filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("id.pritafen.dangdutkoplooffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("id.pritafen.dangdutkoplooffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver,
                        filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("id.pritafen.dangdutkoplooffline.Radio249439.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("id.pritafen.dangdutkoplooffline.Radio249439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("id.pritafen.dangdutkoplooffline.Radio249439.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("id.pritafen.dangdutkoplooffline.Radio249439.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("id.pritafen.dangdutkoplooffline.Radio249439.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver,
                        filter);
            }
        }

        // Shows the current state at once; if the service has not connected yet,
        // onServiceConnected repeats this.
        updatePlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving here keeps the scroll position and player state even if the process ends after
        // the screen leaves the foreground.
        savePlaybackState();

        configChanging = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is written only when it came from the manager and the manager is not
        // already saving or expanding.
        if (playlistExpandable &&
                !Radio249439_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // The cache pass is cancelled so it cannot redraw a stopped screen.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whether connected or still connecting, then clears both flags so the next
        // onStart binds again.
        if (serviceBound || serviceStarting) {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceStarting = false;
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

        // Nulled so the views are found again on return; a null titleText also makes
        // updatePlaybackUi rewrite the title.
        titleText = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // A running metadata fetch is cancelled so its callback cannot show a dialog on a
        // destroyed screen.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingAudioItem = null;

        audioService = null;
        // A time display still blinking for a paused track stops with the screen.
        if (blinker != null) blinker.stop();

        super.onDestroy();
    }

    /**
     * On return, an expandable playlist is refreshed according to the manager's last status: an
     * expanded one is expanded again, a saved one is reloaded with a one-day maximum age. Other
     * statuses leave the playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus playlistStatus = Radio249439_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge((long)60 * 60 * 24 * 1000);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The item is stored only during a fetch; its absence on restore means no progress dialog
        // to reopen.
        if (pendingAudioItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_BUNDLE_KEY, pendingAudioItem);
        }
        savedInstanceState.putString(LAST_BAD7_HTML_BUNDLE_KEY, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_BUNDLE_KEY, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise no offset
        // is stored and onCreate restores 0.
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing as an action is on, the share item is pinned to the toolbar with its icon;
        // otherwise it is removed.
        if (shareActionEnabled) {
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

        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }


        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String shareText = "";
                // The service's now-playing text is preferred when it holds a track; the no-track
                // text is skipped, and a remote item's uri is appended after a space.
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String serviceText = audioService.getNowPlayingText();
                    if (serviceText != null &&
                            (serviceText.length() > 0) &&
                            !serviceText.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, serviceText);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // With no text at all, the share falls back to listening to the station name.
                final String sample = (shareText.length() == 0) ?
                        getString(R.string.listening_to,
                                DisplayUtils.getStationName(this, stationId)) : shareText;

                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, sample);
                startActivity(sendIntent);

                handled = true;
                break;
            }

            case R.id.repeat_mode_all:
                // Repeat changes need a playlist; without one the item is not handled here and
                // goes to the superclass.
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

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            // The shuffle items change the order but leave handled false, so the superclass also
            // receives them.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;

            case R.id.refresh: {
                // The scroll position is saved first so refreshAdapter can restore it when the
                // expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();

                String analyticsEventName = getAnalyticsEventName();
                String analyticsEventLabel = getActivityTitleForAnalytics();
                handled = true;
                break;

            }
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returning from the write-settings screen retries the sound request, which now goes on to
        // the storage permission; without access the pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingSoundType != -1) && (pendingTrackIndex != -1))
                    saveTrackAsSound(pendingSoundType, pendingTrackIndex);
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The info view is inflated each time the dialog is created and kept in trackInfoView
            // for onPrepareDialog. Closing it with OK or cancel clears showingTrackInfo so it is
            // not reopened after recreation.
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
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

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog =
                        new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and clears its state, so no
                // info dialog follows.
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Each section, artist, album, year, stream details and description, with its
                // heading and divider, is shown only when its text is non-empty and hidden
                // otherwise; the title falls back to the no-title text.
                if (this.showingTrackInfo && (trackInfoView != null)) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    boolean hasArtist =
                            (trackInfoArtist != null) && (trackInfoArtist.length() > 0);
                    if (hasArtist) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    boolean hasAlbum =
                            (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0);
                    if (hasAlbum) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    boolean hasYear =
                            (trackInfoYear != null) && (trackInfoYear.length() > 0);
                    if (hasYear) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    boolean hasShoutcast =
                            (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0);
                    if (hasShoutcast) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionTextView =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    boolean hasDescription =
                            (trackInfoDescription != null) && (trackInfoDescription.length() > 0);
                    if (hasDescription) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scroll =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // The scroll is posted so it runs after the text is laid out;
                                // scrolling at once could be clamped to the old content height.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            // Starts the fetch behind the progress dialog: live streams query stream metadata,
            // assets are read through a file descriptor, and other files by uri. Each path ends in
            // showTrackInfo, which closes this dialog.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingAudioItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream is queried only when isNewHtml holds for its uri.
                        // Otherwise the dialog is shown without stream details.
                        if (isNewHtml(item.uri)){
                            pendingAudioItem = item;

                            LiveMetadataTask.Callback inlineCallback = new LiveMetadataTask.Callback() {
                                @Override
                                public void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
                                    showTrackInfo(item, shoutcastInfo);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            };
                            // MetadataCallback also records a station whose page failed, so the next
                            // Track info shows it without fetching again.
                            LiveMetadataTask.Callback listener = new MetadataCallback(this, item);

                            pendingTask = new LiveMetadataTask(listener);
                            pendingTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingAudioItem = item;

                        InfoCallback inlineFileCallback = new InfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                            @Override
                            public void onError(String url, int code) {
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        };
                        // TrackInfoLoadedCallback also shows the tags read, so it is the one used.
                        InfoCallback fileListener = new TrackInfoLoadedCallback(this, item);

                        // Assets are opened inside the playlist's audio folder; folder "music" and
                        // uri "a.mp3" give "music/a.mp3", while a null or empty folder uses the
                        // uri as is.
                        if (item.isAsset()) {
                            pendingTask = new AssetMetadataTask(fileListener);
                            try {
                                String fromUri = item.uri;
                                String assetPath = playlist.audioFolder;
                                String assetFilename = (assetPath == null || "".equals(assetPath)) ?
                                        fromUri : assetPath + "/" + fromUri;
                                AssetFileDescriptor afd = getAssets().openFd(assetFilename);
                                pendingTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingAudioItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Radio249439.this,
                                                    getString(R.string.error_unable_to_load_audio_item,
                                                            item.title), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            pendingTask = new FileMetadataTask(fileListener);
                            pendingTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no item to describe, the dialog is closed and an error toast shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Radio249439.this,
                                        R.string.error_unable_to_load_selected_audio_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int foregroundColor) {
        // -1 means no swatch colour, leaving the controls background unchanged; the foreground
        // colours are applied either way.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout parent = (LinearLayout) findViewById(R.id.music_controls);
            if (parent != null)
                parent.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(foregroundColor);
    }

    private void applyToolbarColors(int foregroundColor) {
        // -1 takes the primary colour of the toolbar theme; if the theme id is 0 the previous
        // colour stays.
        if (foregroundColor == -1) {
            int primaryThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (primaryThemeId != 0)
                this.foregroundColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this,
                        primaryThemeId));
        } else
            this.foregroundColor = foregroundColor;

        // The accent starts as the foreground colour and is replaced only when a toolbar theme
        // exists.
        this.accentColor = this.foregroundColor;
        int accentThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (accentThemeId != 0) {
            this.accentColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, accentThemeId),
                    this.foregroundColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN and the title and time text coloured,
        // so all controls use the foreground colour.
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null)
            image.setColorFilter(this.foregroundColor,
                    PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.pause);
        if (image != null)
            image.setColorFilter(this.foregroundColor,
                    PorterDuff.Mode.SRC_IN);
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.foregroundColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.foregroundColor);
        }
        image = (ImageView) findViewById(R.id.stop);
        if (image != null)
            image.setColorFilter(this.foregroundColor,
                    PorterDuff.Mode.SRC_IN);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;

        playTrackAt(position);

        String analyticsEventName = getAnalyticsEventName();
        String analyticsEventLabel = getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the track position and its group id names the action that
        // onContextItemSelected runs: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
        // Ringtone also needs a phone.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled) {
                if (hasPhoneService())
                    menu.add(1, position, 0,
                            R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled)
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            if (this.alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (this.shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        // The item id is the track position set when the menu was built; -1 goes straight to the
        // superclass.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Groups 14 and 15 play the chosen position.
                case 14:
                case 15:
                    playTrackAt(index);
                    break;

                // Both branches store the item and open the progress dialog; onPrepareDialog then
                // picks the fetch by item type.
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.type.isLiveStream()) {
                                this.pendingAudioItem = audioItem;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            } else {
                                this.pendingAudioItem = audioItem;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }

                    handled = true;
                    break;

                // Groups 16 and 17 pause or stop only when the chosen row is the current track of
                // the playlist the service holds; any other row does nothing.
                case 16:
                    if ((this.audioService != null) && (this.playlist != null)) {
                        boolean playlistIsSame = this.playlist.matches(this.audioService.getPlaylist());
                        if (playlistIsSame && this.playlist.isCurrentIndex(index)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoResume(false);
                            Intent intent = new Intent(this.audioService
                                    .getPauseAction(), null, this, this
                                    .audioService.getClass());
                            startService(intent);
                            handled = true;
                        }
                    }
                    break;

                case 17:
                    if ((this.audioService != null) && (this.playlist != null)) {
                        boolean playlistIsSame = this.playlist.matches(this.audioService.getPlaylist());
                        if (playlistIsSame && this.playlist.isCurrentIndex(index)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoResume(false);
                            Intent intent = new Intent(this.audioService
                                    .getStopAction(), null, this, this
                                    .audioService.getClass());
                            startService(intent);
                            handled = true;
                        }
                    }
                    break;

                // Group 18 on the current track seeks to 0 and resets cached progress; on another
                // row only the cached progress is reset, and only with a bound cache service.
                case 18:
                    if ((this.audioService != null) && (this.playlist != null)) {
                        boolean playlistIsSame = this.playlist.matches(this.audioService.getPlaylist());
                        if (playlistIsSame && this.playlist.isCurrentIndex(index)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.updateProgress(this.playlist
                                        .getUri(index), 0);
                            }
                            handled = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.updateProgress(this.playlist
                                    .getUri(index), 0);
                            handled = true;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                            else {
                                // Without an adapter the method returns at once; every other path
                                // ends at the common return below.
                                return true;
                            }
                        }
                    }
                    break;

                case 1:
                    if (!this.ringtoneEnabled)
                        break;
                    // From API 23 the write-settings screen must allow changes first; the request
                    // is recorded and resumes in onActivityResult.
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
                            break;
                        }
                    }
                    saveTrackAsSound(PERMISSION_REQUEST_RINGTONE, index);

                    return true;

                case 2:
                    if (!this.notificationEnabled)
                        break;
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, index);
                            break;
                        }
                    }
                    saveTrackAsSound(PERMISSION_REQUEST_NOTIFICATION_SOUND, index);

                    return true;

                case 3:
                    if (!this.alarmEnabled)
                        break;
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, index);
                            break;
                        }
                    }
                    saveTrackAsSound(PERMISSION_REQUEST_ALARM_SOUND, index);
                    return true;

                // Shares one row's text from buildNowPlayingText, falling back to the station
                // name; a missing item or playlist shows an error toast instead.
                case 4:
                    if (!this.shareEnabled)
                        break;

                    Intent intent = null;
                    String shareText = "";
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            shareText = buildNowPlayingText(audioItem);
                            final String sample = (shareText.length() == 0) ?
                                    getString(R.string.listening_to,
                                            DisplayUtils.getStationName(this, stationId)) : shareText;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, sample);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    if (intent != null) {
                        startActivity(intent); return true;
                    }
                    break;

                // Group 11 downloads a cacheable, non-live item and plays it afterwards. The play
                // intent, with the index, player type, playlist id, manager prefix, title and a
                // pending load intent for the playlist file, is wrapped in a PendingIntent with a
                // fresh request code from IdGenerator so it stays distinct from earlier ones.
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist
                                .getItem(index);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String playlistTitle = audioItem.title;
                            Intent playIntent = new Intent("id.pritafen.dangdutkoplooffline.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra(TRACK_INDEX_INTENT_EXTRA_KEY, index);

                            playIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.PLAYER_TYPE", 3);

                            if (playlist != null)
                                playIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.PLAYLIST_ID", playlist.id);
                            playIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio249439_PlaylistManager.getActionPrefix());

                            if ((playlistTitle != null) && !playlistTitle.isEmpty())
                                playIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.TITLE",
                                        playlistTitle);
                            Intent playlistLoadIntent = Radio249439_PlaylistManager.createLoadIntent(this,
                                    "Radio249439_playlist.json");
                            playIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            playlistLoadIntent, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent,
                                    0);
                            if (autoPlayIntent != null) {

                                // A bound cache service starts the download directly; otherwise a
                                // DOWNLOAD intent carries the uri, the autoplay flag and the
                                // pending play intent.
                                if (this.cacheService != null) {
                                    this.cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("id.pritafen.dangdutkoplooffline.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra(
                                            "id.pritafen.dangdutkoplooffline.extra.AUTOPLAY_INTENT",
                                            autoPlayIntent);

                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;

                // Group 12 downloads without playing; the bound service is used when present,
                // otherwise a DOWNLOAD intent with autoplay false.
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist
                                .getItem(index);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.downloadItem(audioItem.uri);
                                return true;
                            }

                            Intent downloadIntent = new Intent("id.pritafen.dangdutkoplooffline.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                    break;
                // Group 13 cancels a download only through a bound cache service.
                case 13:
                    if ((this.playlist != null) && (this.cacheService != null)) {
                        AudioItem audioItem = this.playlist
                                .getItem(index);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;

                // Group 19 deletes the cached file, directly or through a DELETE intent when the
                // cache service is not bound.
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist
                                .getItem(index);
                        if (audioItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            }

                            Intent deleteIntent = new Intent("id.pritafen.dangdutkoplooffline.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);

                            return true;
                        }
                    }
                    break;

                case 5:
                case 7:
                case 8:
                case 9:
                case 10:
                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
                return super.onContextItemSelected(item);
            }

        // Every case that leaves the switch by break ends here and returns true, whether or not it
        // acted.
        String analyticsEventName = getAnalyticsEventName();
        String analyticsEventLabel = getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands the service this playlist and starts its current index; with no playlist
            // the index is 0.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int listIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra(TRACK_INDEX_INTENT_EXTRA_KEY, listIndex);
                    intent.putExtra("id.pritafen.dangdutkoplooffline.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    String analyticsEventName = getAnalyticsEventName();
                    String analyticsEventLabel = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(
                            new Intent(this.audioService.getPauseAction(), null, this,
                                    this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(
                            new Intent(this.audioService.getStopAction(), null, this,
                                    this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service only when it plays this playlist;
                // otherwise just the local current index moves and the list is redrawn.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle based on the stored order, with a toast
                // naming the new mode.
                if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL)
                    setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // The mode read from preferences steps OFF to one track, one track to all tracks,
                // and all tracks back to OFF; for example a stored ONE_TRACK becomes ALL_TRACKS.
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause clears the flag again.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
