/*
 * Shows a radio playlist in a list and controls playback through a bound AudioService by sending
 * it start-service intents. The playlist is either built once from four parallel resource arrays
 * or, when expandable, loaded or expanded by the Radio249436_PlaylistManager service, which
 * reports back through local broadcasts. onStart binds the player service and registers three
 * local receivers, and onStop undoes all of it and saves an expandable playlist. Taps,
 * context-menu choices and options-menu choices become intents for the player or cache services,
 * and the receivers update the title, time, seek bar and play/pause buttons. Setting a track as a
 * sound passes pendingRequest and pendingTrackIndex through the permission dialogs, and track info
 * is fetched by a metadata task behind a progress dialog.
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

public class Radio249436 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    /**
     * Uri of the last live stream whose metadata page failed or gave no result. isNewHtml compares
     * against it, so a second info request for that stream skips the fetch and shows empty stream
     * info. It is written in the metadata callbacks and read when the dialog is prepared, and it
     * is saved and restored with the instance state under LAST_BAD_7_HTML.
     */
    volatile String lastBadHtml;

    /**
     * Yields "radio_event", built by lower-casing "Radio" and appending the suffix.
     */
    private static String getEventName()
    {
        return ("Radio".toLowerCase() + "_event");
    }

    private static boolean enabled = true;

    /**
     * Shared by every instance; only isParentReachable uses it, to test whether the current theme
     * matches "material".
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /**
     * Stays -1 until onCreate fills it from DisplayUtils. It is only used to build the share text
     * fallback that names the station.
     */
    int stationId = -1;

    /**
     * Set when playerConnection connects and cleared in onDestroy; it is not cleared in onStop, so
     * after a restart the old reference is still set until the new binding replaces it. Every use
     * is guarded by a null check or by isCurrentPlaylist.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound is set by onServiceConnected. serviceBinding is set as soon as bindService is
     * called, so onStop also unbinds a binding that has not yet connected, and onStart does not
     * bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set only by cacheConnection. While it is null, the cache actions in the context menu fall
     * back to starting AudioCacheService with DOWNLOAD or DELETE intents, and cancel and reset
     * need it to be set.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO, filled in onPrepareDialog, and read in
     * onSaveInstanceState to capture the description's scroll position.
     */
    private View trackInfoView;
    /**
     * The track-info fields are written by setTrackInfo, shown by onPrepareDialog, and saved and
     * restored across recreation, so a rotated track-info dialog shows the same text and scroll
     * offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value means the progress dialog is pending; it
     * is saved as a parcelable under GETTING_TRACK_INFO, and on restore its presence marks the
     * info dialog as in use. showTrackInfo, the cancel listener, an asset open failure and
     * onDestroy clear it.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and it is set to null by showTrackInfo once a result arrives.
     */
    BackgroundLoadTask metadataTask;
    private CacheSyncTask cacheTask;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Fresh-launch auto-play request for track 0. setupList or onServiceConnected, whichever sees
     * both a playlist and the service, consumes it once by setting it back to false.
     */
    private boolean autoPlayFirst;
    /**
     * playlistExpandable selects between the fixed playlist and the manager-loaded one.
     * needsRefresh keeps the refresh menu item. refreshPending records a spinner request that
     * arrived before that menu item existed.
     */
    private boolean playlistExpandable;
    private boolean needsRefresh;
    private boolean refreshPending;
    private MenuItem refreshItem;

    private CacheStatusListener cacheStatusListener;
    private Playlist playlist;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    /**
     * Hold a sound-setting request while permission dialogs, the system settings screen or the
     * runtime permission prompt are in progress. Both are -1 when nothing is pending, and every
     * path that finishes or abandons a request resets both.
     */
    private int pendingRequest = -1;
    private int pendingTrackIndex = -1;
    private String statusText;
    /**
     * One Toast is reused so a new shuffle or repeat message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyToolbarColor, which onCreate and onToolbarSwatchReady both call.
     */
    private int baseColor = -536870913;
    private int adjustedColor = -536870913;
    private int swatchColor;

    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds. The same flags
     * are checked again when a choice is handled, so a disabled entry does nothing even if
     * selected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    /**
     * Preferences file that holds the playlist order and repeat mode. The list scroll index and
     * player state go to getPreferences instead, which is a separate file private to this
     * activity.
     */
    private static final String PREFS_NAME = "id.pritafen.dangdutkoplooffline.AudioActivity";
    /**
     * Keys in the getPreferences file written by saveListIndex; setupList reads back LIST_INDEX
     * only.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * Keys in the PREFS_NAME file; each value is an enum constant's name().
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Keys in the saved instance state bundle; onSaveInstanceState writes them and onCreate reads
     * them back.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    boolean showingTrackInfo;

    /**
     * Extras read from the launching intent in onCreate.
     */
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";

    /**
     * Shared by startPlaylistLoad, savePlaylistToFile, expandPlaylist and the load intent built
     * for cache-and-play, so all of them refer to the same saved playlist file.
     */
    private static final String PLAYLIST_FILENAME = "Radio249436_playlist.json";

    /**
     * Track index requested by the launching intent, or -1. When set it takes precedence over
     * autoPlayFirst and is consumed once.
     */
    private int autoPlayTrack = -1;

    /**
     * The first three request codes equal the ringtone, notification and alarm context-menu group
     * ids, 1 to 3. This lets checkStorageAndSetSound use the group id directly as the runtime
     * permission request code and as the switch value.
     */
    private static final int REQUEST_SET_AS_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_SET_AS_NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int REQUEST_SET_AS_ALARM_SOUND_PERMISSION = 3;
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Context-menu group ids. The group picks the action and the item id carries the track index;
     * onCreateItemContextMenu adds groups 1 to 4 and 6, and onContextItemSelected handles all of
     * them.
     */
    private static final int CONTEXT_MENU_RINGTONE_ID = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_ID = 2;
    private static final int CONTEXT_MENU_ALARM_ID = 3;
    private static final int CONTEXT_MENU_SHARE_ID = 4;
    private static final int CONTEXT_MENU_TRACK_INFO_ID = 6;
    private static final int CONTEXT_MENU_CACHE_AND_PLAY_ID = 11;
    private static final int CONTEXT_MENU_CACHE_DOWNLOAD_ID = 12;
    private static final int CONTEXT_MENU_CACHE_CANCEL_ID = 13;
    private static final int CONTEXT_MENU_SELECT_ID = 14;
    private static final int CONTEXT_MENU_PLAY_ID = 15;
    private static final int CONTEXT_MENU_PAUSE_ID = 16;
    private static final int CONTEXT_MENU_STOP_ID = 17;
    private static final int CONTEXT_MENU_CACHE_RESET_ID = 18;
    private static final int CONTEXT_MENU_CACHE_DELETE_ID = 19;

    /**
     * Managed dialog ids passed to showDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Flipped on each blinker tick to alternate the time display between visible and invisible.
     */
    private boolean blinkOn = false;

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from metadata callbacks run their dialog and view changes there.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation recorded once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * A negative position, such as the RecyclerView value for no position, is ignored; otherwise
     * the tapped row starts playing.
     */
    @Override
    public void onItemClick(final int position)
    {
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the track index and its group id is the action, which
     * onContextItemSelected reads back. An invalid index or missing playlist leaves the menu
     * empty.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int track)
    {
        // Track info is offered only when the item exists; when it is null the generic title is
        // used instead.
        if ((playlist != null) && (playlist.isValidIndex(track) == true))
        {
            AudioItem item = playlist.getItem(track);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                menu.add(CONTEXT_MENU_TRACK_INFO_ID, track, 0, id.pritafen.dangdutkoplooffline.R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(id.pritafen.dangdutkoplooffline.R.string.audio_context_menu_title);

            // The ringtone entry also needs a phone radio; see hasTelephony.
            if ( ringtoneAllowed && hasTelephony() )
                menu.add(CONTEXT_MENU_RINGTONE_ID, track, 0, id.pritafen.dangdutkoplooffline.R.string.audio_context_menu_ringtone);

            if ( notificationAllowed )
                menu.add(CONTEXT_MENU_NOTIFICATION_ID, track, 0, id.pritafen.dangdutkoplooffline.R.string.audio_context_menu_notification_sound);

            if ( alarmAllowed )
                menu.add(CONTEXT_MENU_ALARM_ID, track, 0, id.pritafen.dangdutkoplooffline.R.string.audio_context_menu_alarm_sound);

            if ( shareAllowed )
                menu.add(CONTEXT_MENU_SHARE_ID, track, 0, id.pritafen.dangdutkoplooffline.R.string.audio_context_menu_share);
        }

    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(id.pritafen.dangdutkoplooffline.R.string.Radio249436_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Class names of parent activities, read from an array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(id.pritafen.dangdutkoplooffline.R.array.activity_000_classes);
    }

    /**
     * Builds the share text. Example: title "Song", artist "Ann", year "1999", album "Best" gives
     * "Song (Ann, 1999, Best)". With only an album it gives "Song (Best)", and with none of the
     * three just "Song". A remote item gets its uri appended after a space. Without a title the
     * uri alone is used, and with neither the result is empty. Any other result is wrapped in the
     * listening_to string.
     */
    private String getListeningText(AudioItem currentItem)
    {
        String fullText = "";

        if (currentItem != null)
        {
            String currentTitle = currentItem.title;

            if ( (currentTitle != null) && (currentTitle.length() > 0) )
            {
                String currentAlbum = (currentItem.album == null) ? "" : currentItem.album;
                String currentArtist = (currentItem.artist == null) ? "" : currentItem.artist;
                String currentYear = (currentItem.year == null) ? "" : currentItem.year;
                boolean hasAlbum = (currentAlbum.length() > 0);
                boolean hasArtist = (currentArtist.length() > 0);
                boolean hasYear = (currentYear.length() > 0);

                fullText = currentTitle;
                if ( hasAlbum || hasArtist || hasYear )
                {
                    fullText = fullText + " (";

                    if ( hasArtist )
                    {
                        fullText = fullText + currentArtist;

                        if ( hasYear )
                            fullText = fullText + ", " + currentYear;
                        if ( hasAlbum )
                            fullText = fullText + ", " + currentAlbum;
                    }
                    else if ( hasYear )
                    {
                        fullText = fullText + currentYear;

                        if ( hasAlbum )
                            fullText = fullText + ", " + currentAlbum;
                    }
                    else if ( hasAlbum )
                        fullText = fullText + currentAlbum;

                    fullText = fullText + ")";
                }

                if (currentItem.isRemote())
                {
                    if (fullText.length() > 0)
                        fullText = fullText + " ";

                    fullText = fullText + currentItem.uri;
                }
            }
            else if ( (currentItem.uri != null) && (currentItem.uri.length() > 0) )
                fullText = currentItem.uri;
        }

        return (fullText.length() > 0) ? getString(id.pritafen.dangdutkoplooffline.R.string.listening_to, fullText) : "";
    }

    private Playlist.PlaylistOrder getPlaylistOrder()
    {
        // The stored order applies, SEQUENTIAL when none is stored; the fallbacks only matter
        // without preferences.
        Playlist.PlaylistOrder order = null;
        // valueOf throws IllegalArgumentException for a name that is not a constant; the stored
        // value is written only from order.name() in setPlaylistOrder.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            order = Playlist.PlaylistOrder.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.PlaylistOrder.SEQUENTIAL.name()));
        if (order == null)
        {
            if (playlist != null)
                return playlist.order;
            if (audioService != null)
                return audioService.getPlaylistOrder();
            order = Playlist.PlaylistOrder.SEQUENTIAL;
        }
        return order;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.matchesTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Runs when the system write-settings screen returns. If the permission is now granted, the
     * stored request resumes; for example, a ringtone request for track 5 is stored as (1, 5) by
     * requestWriteSettings and continues here with checkStorageAndSetSound(1, 5). Otherwise the
     * pending pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                // canWriteSettings is checked instead of resultCode, since the settings screen's
                // result code does not report the grant.
                if ( canWriteSettings() )
                {
                    if ((pendingRequest != -1) && (pendingTrackIndex != -1))
                    {
                        checkStorageAndSetSound(pendingRequest, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequest = -1;
                    pendingTrackIndex = -1;
                }
            break;
        }

        // The base class still sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes each control button. Play, pause and stop need the bound service. Previous and next
     * go to the service when it holds this playlist; otherwise they only move the local current
     * index and redraw the list.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        int viewId = v.getId();
        if (viewId == id.pritafen.dangdutkoplooffline.R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                // The service gets this playlist before the play intent, so the TRACK_INDEX extra
                // refers to this list. The same player type value 3 is set on the service and sent
                // as an extra.
                audioService.playerType = 3;

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist, index 0 is sent.
                int track = (playlist != null) ? playlist.getCurrentIndex() : 0;

                serviceIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.TRACK_INDEX", track);
                serviceIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.PLAYER_TYPE", 3);
                startService(serviceIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }

        }
        else if (viewId == id.pritafen.dangdutkoplooffline.R.id.pause)
        {
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (viewId == id.pritafen.dangdutkoplooffline.R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (viewId == id.pritafen.dangdutkoplooffline.R.id.prev)
        {
            // isCurrentPlaylist is true only with a non-null service, so the dereference below is
            // covered.
            if (isCurrentPlaylist())
            {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null)
            {
                // No service playback of this list: only the highlighted index moves, and the
                // adapter redraw shows the change.
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, id.pritafen.dangdutkoplooffline.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (viewId == id.pritafen.dangdutkoplooffline.R.id.next)
        {
            if (isCurrentPlaylist())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null)
            {
                // MANUAL is passed as the advance mode, unlike the service's automatic advances.
                playlist.next(Playlist.AdvanceMode.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, id.pritafen.dangdutkoplooffline.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (viewId == id.pritafen.dangdutkoplooffline.R.id.indicator_shuffle)
        {
            // Toggles between the two orders. Any stored order other than SEQUENTIAL, SHUFFLE
            // included, switches to SEQUENTIAL.
            if (getPlaylistOrder() == Playlist.PlaylistOrder.SEQUENTIAL)
            {
                setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, getString(id.pritafen.dangdutkoplooffline.R.string.audio_shuffle_is_on));
            }
            else
                setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, getString(id.pritafen.dangdutkoplooffline.R.string.audio_shuffle_is_off));
        }
        else if (viewId == id.pritafen.dangdutkoplooffline.R.id.indicator_repeat)
        {
            // The stored repeat mode, OFF when none is stored.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            SharedPreferences prefs = getPrefs();
            if (prefs != null)
                repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, repeatMode.name()));

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, storing the new mode and
            // showing a toast each time.
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(id.pritafen.dangdutkoplooffline.R.string.repeating_current_song));
                break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(id.pritafen.dangdutkoplooffline.R.string.repeating_all_songs));
                break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(id.pritafen.dangdutkoplooffline.R.string.repeat_is_off));
                break;
            }

        }
    }

    /**
     * Dispatches a context-menu choice using the group id as the action and the item id as the
     * track. A choice whose conditions fail breaks out of the switch and still returns true, so
     * the menu counts as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // An item id of -1 means the entry did not come from this activity's track menu, so the
        // base class handles it.
        int track = item.getItemId();
        if (track == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        // Each branch that starts an action returns true directly.
        switch (groupId)
        {
            case CONTEXT_MENU_RINGTONE_ID:
                if ( ringtoneAllowed )
                {
                    // Without system write-settings permission the request is first parked in
                    // requestWriteSettings; onActivityResult resumes it after the settings screen
                    // returns.
                    if ( canWriteSettings() )
                        checkStorageAndSetSound(CONTEXT_MENU_RINGTONE_ID, track);
                    else
                        requestWriteSettings(CONTEXT_MENU_RINGTONE_ID, track);

                    return true;
                }
            break;

            case CONTEXT_MENU_NOTIFICATION_ID:
                if ( notificationAllowed )
                {
                    if ( canWriteSettings() )
                        checkStorageAndSetSound(CONTEXT_MENU_NOTIFICATION_ID, track);
                    else
                        requestWriteSettings(CONTEXT_MENU_NOTIFICATION_ID, track);

                    return true;
                }
            break;

            case CONTEXT_MENU_ALARM_ID:
                if ( alarmAllowed )
                {
                    if ( canWriteSettings() )
                        checkStorageAndSetSound(CONTEXT_MENU_ALARM_ID, track);
                    else
                        requestWriteSettings(CONTEXT_MENU_ALARM_ID, track);

                    return true;
                }
            break;

            case CONTEXT_MENU_SHARE_ID:
                if ( shareAllowed )
                {
                    // The share intent stays null on any failure; a toast explains it and no
                    // chooser is started.
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(track);
                        if (selectedItem != null)
                        {
                            String listeningText = getListeningText(selectedItem);
                            // An empty result from getListeningText, for an item with neither
                            // title nor uri, falls back to naming the station.
                            if (listeningText.length() == 0)
                                listeningText = getString(id.pritafen.dangdutkoplooffline.R.string.listening_to, DisplayUtils.getStationName(this, stationId));
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
                        }
                        else
                            Toast.makeText(this, id.pritafen.dangdutkoplooffline.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, id.pritafen.dangdutkoplooffline.R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }
            break;

            case CONTEXT_MENU_TRACK_INFO_ID:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(track);
                    if (selectedItem != null)
                    {
                        selectedItem.type.isLiveStream();
                        // trackInfoItem is set before showDialog, because onPrepareDialog for
                        // DIALOG_GETTING_TRACK_INFO reads it to start the fetch.
                        trackInfoItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            break;

            // Downloads the item into the cache and plays it when the download ends. A
            // PendingIntent for the play action is handed to the cache service to fire later. Live
            // streams and items that are not cacheable fall through and do nothing.
            case CONTEXT_MENU_CACHE_AND_PLAY_ID:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(track);
                    if ((selectedItem != null) && (selectedItem.isCacheable()) && (selectedItem.type.isLiveStream() == false))
                    {
                        // A fresh request code per PendingIntent keeps this play intent distinct
                        // from earlier ones, so a later cache-and-play does not reuse or overwrite
                        // an older pending intent.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        // The intent names AudioService directly instead of asking the bound
                        // instance, because it may fire after this activity has gone.
                        Intent playIntent = new Intent("id.pritafen.dangdutkoplooffline.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.TRACK_INDEX", track);
                        playIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            playIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.PLAYLIST_MANAGER_PREFIX", Radio249436_PlaylistManager.getActionPrefix());
                        if ((title != null) && (title.isEmpty() == false))
                            playIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.TITLE", title);

                        // A second PendingIntent, which starts a load of PLAYLIST_FILENAME through
                        // the playlist manager, travels inside the play intent as an extra.
                        Intent loadIntent = Radio249436_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // Flags 0 create the pending intent or reuse a matching one.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null)
                        {
                            // With the bound cache service the download is started directly.
                            // Otherwise AudioCacheService is started with a DOWNLOAD intent
                            // carrying the same uri, the autoplay flag and the pending intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(selectedItem.uri, false, true, autoplayIntent);
                            }
                            else
                            {
                                // The application context is used, so the started download is not
                                // tied to this activity.
                                Intent downloadIntent = new Intent("id.pritafen.dangdutkoplooffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        // Reached only if getService returned null; the choice is still reported
                        // as handled.
                        Toast.makeText(this, id.pritafen.dangdutkoplooffline.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
            break;

            // Same eligibility as cache-and-play, but the download starts without autoplay.
            case CONTEXT_MENU_CACHE_DOWNLOAD_ID:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(track);
                    if ((selectedItem != null) && (selectedItem.isCacheable()) && (selectedItem.type.isLiveStream() == false))
                    {
                        // Unlike cache-and-play, the bound path calls downloadItem with only the
                        // uri.
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadItem(selectedItem.uri);
                            return true;
                        }

                        Intent downloadIntent = new Intent("id.pritafen.dangdutkoplooffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.FROM_URI", selectedItem.uri);
                        downloadIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
            break;

            // Cancelling needs the bound cache service; without it the choice does nothing.
            case CONTEXT_MENU_CACHE_CANCEL_ID:
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem selectedItem = playlist.getItem(track);
                    if (selectedItem != null)
                    {
                        audioCacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
            break;

            // Select and play both start the track, exactly as a row tap does.
            case CONTEXT_MENU_SELECT_ID:
            case CONTEXT_MENU_PLAY_ID:
                playTrack(track);

                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause is honoured only when the service holds this playlist and the track is its
            // current one; autoResume is turned off first.
            case CONTEXT_MENU_PAUSE_ID:
                if ((audioService != null) && (playlist != null))
                {
                    // canPause is narrowed in two steps: same playlist first, then same current
                    // index.
                    boolean canPause = playlist.matches(audioService.getPlaylist());
                    if (canPause)
                    {
                        canPause = playlist.isCurrentIndex(track);
                    }
                    if (canPause)
                    {
                        audioService.playerType = 3;
                        // Auto-resume is disabled before the pause, as in every other place this
                        // screen drives the service.
                        audioService.setAutoResume(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);

                        return true;
                    }
                }
            break;

            case CONTEXT_MENU_STOP_ID:
                if ((audioService != null) && (playlist != null))
                {
                    boolean canStop = playlist.matches(audioService.getPlaylist());
                    if (canStop)
                    {
                        canStop = playlist.isCurrentIndex(track);
                    }
                    if (canStop)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);

                        return true;
                    }
                }
            break;

            // Resets playback progress for a track to 0. If the track is playing from this
            // playlist, the player seeks to 0; in every case, if the cache service is bound, the
            // cached progress for the track's uri is set to 0.
            case CONTEXT_MENU_CACHE_RESET_ID:
                if ((audioService != null) && (playlist != null))
                {
                    boolean handled = false;
                    boolean canStop = playlist.matches(audioService.getPlaylist());
                    if (canStop)
                    {
                        canStop = playlist.isCurrentIndex(track);
                    }
                    if (canStop)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        // Seeking happens before the cached progress is zeroed, so both end at 0.
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.updateProgress(playlist.getUri(track), 0);

                        handled = true;
                    }
                    else if (audioCacheService != null)
                    {
                        // Not the current track: only the stored progress is cleared, and that
                        // needs the bound cache service.
                        audioCacheService.updateProgress(playlist.getUri(track), 0);

                        handled = true;
                    }

                    // The list is redrawn so the row shows its reset progress; without an adapter
                    // the method still returns true at the end.
                    if (handled)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
            break;

            // Deletes the cached file for the track, directly through the bound service or by
            // starting it with a DELETE intent.
            case CONTEXT_MENU_CACHE_DELETE_ID:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(track);
                    if (selectedItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                            return true;
                        }

                        // Like the download fallback, this uses the application context.
                        Intent deleteItem = new Intent("id.pritafen.dangdutkoplooffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteItem.putExtra("id.pritafen.dangdutkoplooffline.extra.FROM_URI", selectedItem.uri);
                        startService(deleteItem);
                        return true;
                    }
                }
            break;

            // Groups not listed here go to the base class.
            default:
                return super.onContextItemSelected(item);
        }

        // Every listed branch that broke out, including those whose conditions failed, counts as
        // handled.
        return true;
    }

    /**
     * Sets up the screen in order: player controls, buttons, list, restored state, launch extras,
     * then the playlist source, either the fixed list or a manager load. The list needs the
     * playlist, so setupList runs only once a playlist exists, either here or later from the
     * manager broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(id.pritafen.dangdutkoplooffline.R.string.Radio249436_activity_title);

        // The controls come from a ViewStub swapped for radio_controls; when inflation returns
        // null, the stub is hidden.
        ViewStub musicControls = (ViewStub) findViewById(id.pritafen.dangdutkoplooffline.R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(id.pritafen.dangdutkoplooffline.R.layout.radio_controls);

            // With an inflated id of -1 (View.NO_ID), the inflated root keeps the id from its own
            // layout instead of taking the stub's.
            musicControls.setInflatedId(-1);
            View inflated = musicControls.inflate();
            if (inflated == null)
                musicControls.setVisibility(View.GONE);
        }

        // Each button is looked up only if not already cached, then given this activity as its
        // click listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(id.pritafen.dangdutkoplooffline.R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(id.pritafen.dangdutkoplooffline.R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(id.pritafen.dangdutkoplooffline.R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The recycler view is dereferenced without a null check, so the audio_main layout must
        // provide it.
        recyclerView = (RecyclerView) findViewById(id.pritafen.dangdutkoplooffline.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Computed only once per instance.
        if (stationId == -1)
            stationId = DisplayUtils.getStationId(this);

        // This local shadows the field. It starts from the saved flag and is also set when a fetch
        // was in progress, and both values decide the load's maximum age below.
        boolean showingTrackInfo = false;
        boolean autoPlay = false;
        boolean fromNotification = false;

        // Restores the track-info dialog state and the refresh flags. A saved status text is
        // pushed back to the title view right away.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);

            if (trackInfoItem != null)
                showingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);

            // setTrackTitle also writes statusText back, so the restored value survives the next
            // save.
            if (statusText != null)
                setTrackTitle(statusText);

            refreshPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needsRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // Launch extras: a track to auto-play, and whether the launch came from the playback
        // notification.
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }
        // Auto-play applies only to a fresh launch that did not come from the notification. After
        // a rotation, savedInstanceState is non-null, so playback is not restarted.
        autoPlay = ((savedInstanceState == null) && (fromNotification == false));

        autoPlayFirst = autoPlay;

        // When the manager is idle, an expandable playlist is loaded from file and the manager's
        // broadcast delivers the result; otherwise the fixed playlist is built here.
        if (Radio249436_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            playlistExpandable = Playlist.isExpandable(this, id.pritafen.dangdutkoplooffline.R.array.Radio249436_track_types, id.pritafen.dangdutkoplooffline.R.array.Radio249436_track_files);
            if (playlistExpandable)
            {
                needsRefresh = true;

                // The saved playlist may be up to 86,400,000 ms (24 hours) old. If the track-info
                // dialog was showing or being fetched, a maximum age of 0 is passed instead.
                long maxAge = ((this.showingTrackInfo == false) && (showingTrackInfo == false)) ? 86400000L : 0L;

                startPlaylistLoad(maxAge);
            }
            else
            {
                // The fixed playlist is built from four parallel resource arrays (files, titles,
                // descriptions, types). The stored order is applied, repeat starts OFF, and the
                // owner is set to this class.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // The same key is used by expandPlaylist, so both builds describe the same
                // playlist.
                playlistBuilder.key = "Radio249436/radio_playlist_888270_677140_249436";
                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.addTracks(this, id.pritafen.dangdutkoplooffline.R.array.Radio249436_track_files, id.pritafen.dangdutkoplooffline.R.array.Radio249436_track_titles, id.pritafen.dangdutkoplooffline.R.array.Radio249436_track_descriptions, id.pritafen.dangdutkoplooffline.R.array.Radio249436_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.order = getPlaylistOrder();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = this.getClass().getName();
                playlist = tracksBuilder.build();

                setupList();
            }
        }
        else
        {
            // The manager is already busy, for example after a rotation during a load. Only a
            // fresh create recomputes expandability; a recreate keeps the restored flags.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, id.pritafen.dangdutkoplooffline.R.array.Radio249436_track_types, id.pritafen.dangdutkoplooffline.R.array.Radio249436_track_files);
                needsRefresh = playlistExpandable;
            }

            // A refresh spinner is started if an expansion is still running; if the menu is not
            // ready yet, startRefreshAnimation marks it pending.
            if (Radio249436_PlaylistManager.isExpanding(this) == true)
                startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(id.pritafen.dangdutkoplooffline.R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        // A null display leaves displayRotation at -1.
        if (display != null)
            displayRotation = display.getRotation();

        // Passing -1 makes applyToolbarColor take its colors from the toolbar theme until a swatch
        // arrives.
        applyToolbarColor(-1);
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * the player state, then redraws the list if anything changed. With a bound player it also
     * mirrors the current item's playing, streaming or paused state, resets stale playing states
     * to STOPPED, and starts queued downloads when auto-download is on. For example, a record
     * marked downloaded whose file is missing is set back to not completed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Everything is read through this reference, so it must be set before execute.
         */
        Radio249436 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Nothing happens without both a playlist and the cache service; the result is then
            // false.
            Playlist currentPlaylist = activity.playlist;
            boolean modified = false;

            // Both cache switches are read once, before the loop.
            if ((currentPlaylist != null) && (activity.audioCacheService != null))
            {
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean autoCacheEnabled = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean playlistMatch = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is used as the
                    // comparison target in place of the service's current item.
                    AudioItem selectedItem = playlistMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    // The loop checks isCancelled on each pass, so cancelling the task from onStop
                    // stops it between items.
                    for (int i = 0; (i < count) && (isCancelled() == false); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String fromUri = item.uri;
                            boolean currentItem = item.isSameAs(selectedItem);

                            // Only items that have a cache record are reconciled here; the
                            // player-state update below applies to every item.
                            if (activity.audioCacheService.isDownloaded(fromUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                                // A completed record is downgraded when caching is off or its file
                                // is gone from the cache path. A DOWNLOADED record that is not
                                // marked completed is marked completed if its file exists with
                                // caching on, and reset to NONE otherwise.
                                if (cacheItem.downloaded)
                                {
                                    if ( (cacheEnabled == false) || (activity.isCachedFile(cacheItem.fileName) == false) )
                                    {
                                        activity.audioCacheService.setItemCompleted(fromUri, false);

                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // This branch counts as a change whichever way it goes.
                                    if ( (cacheEnabled) && (activity.isCachedFile(cacheItem.fileName)) )
                                    {
                                        activity.audioCacheService.setItemCompleted(fromUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    modified = true;
                                }

                                // The state is read from the record fetched before the updates
                                // above.
                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, a QUEUED cacheable item that is not a
                                // live stream starts downloading.
                                if ((autoCacheEnabled) && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if ((item.isCacheable()) && (item.type.isLiveStream() == false))
                                    {
                                        activity.audioCacheService.downloadItem(item.uri);
                                    }
                                }
                                else if ( (state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING) )
                                {
                                    // A PLAYING or STREAMING mark on an item that is not the
                                    // service's current item is stale and is reset to STOPPED.
                                    if ((playlistMatch == false) || (currentItem == false))
                                    {
                                        activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);

                                        modified = true;
                                    }

                                }
                            }

                            // The current item's record follows the player: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused; a
                            // stopped player leaves it unchanged.
                            if ((playlistMatch) && (currentItem))
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.PLAYING);
                                    }

                                    modified = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.PAUSED);

                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the player service, only the file reconciliation runs.
                    int count = activity.playlist.size();

                    for (int i = 0; (i < count) && (isCancelled() == false); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String fromUri = item.uri;

                            if (activity.audioCacheService.isDownloaded(fromUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                                if (cacheItem.downloaded)
                                {
                                    if ( (cacheEnabled == false) || (activity.isCachedFile(cacheItem.fileName) == false) )
                                    {
                                        activity.audioCacheService.setItemCompleted(fromUri, false);

                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if ( (cacheEnabled) && (activity.isCachedFile(cacheItem.fileName)) )
                                    {
                                        activity.audioCacheService.setItemCompleted(fromUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }

            // The result is boxed because this raw AsyncTask returns Object; onPostExecute unboxes
            // it.
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled()
        {

        }

        /**
         * The list redraws only when the task was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean modified = (Boolean) result;

            // Unboxing a null result would throw, but doInBackground always returns a Boolean.
            if ((isCancelled() == false) && (modified))
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach its fields and scroll view.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog;

        switch (dialogId)
        {
            case DIALOG_TRACK_INFO:
                // Inflated without a parent because the alert dialog becomes its container.
                trackInfoView = LayoutInflater.from(this).inflate(id.pritafen.dangdutkoplooffline.R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();

                return dialog;

            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);

                ((ProgressDialog) dialog).setMessage(getString(id.pritafen.dangdutkoplooffline.R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch, forgets the item and
                // removes the dialog so the managed instance is not kept. When no fetch is
                // running, the dialog is only dismissed.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return dialog;
        }

        return (super.onCreateDialog(dialogId));
    }

    /**
     * Inflates the options menu, shows share as a toolbar action, and keeps the refresh item only
     * while needsRefresh is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(id.pritafen.dangdutkoplooffline.R.menu.radio_list_options_menu, menu);

        // The share item gets the always-show flag and the share icon.
        if (shareMenuEnabled)
        {
            MenuItem menuItem = menu.findItem(id.pritafen.dangdutkoplooffline.R.id.share);

            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(id.pritafen.dangdutkoplooffline.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(id.pritafen.dangdutkoplooffline.R.id.share);
        }

        // The refresh item is remembered so the spinner can be set on it; a spinner requested
        // before the menu existed starts now.
        if (needsRefresh)
        {
            refreshItem = menu.findItem(id.pritafen.dangdutkoplooffline.R.id.refresh);
            if (refreshPending)
                startRefreshAnimation();
        }
        else
        {
            // Without refresh support the item is removed and refreshItem cleared, so
            // startRefreshAnimation only marks itself pending.
            refreshItem = null;
            menu.removeItem(id.pritafen.dangdutkoplooffline.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(id.pritafen.dangdutkoplooffline.R.id.contentAdLayout));
    }

    /**
     * Cancels any running metadata fetch and drops references that could outlive the screen.
     */
    @Override
    protected void onDestroy()
    {
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        // A time display still blinking for a paused track stops with the screen.
        blinker.stop();

        super.onDestroy();
    }

    /**
     * Handles the options menu. Items that set handled return true; the rest, the shuffle items
     * included, are also passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            // Share text prefers what the service is playing, then the local current track, then
            // the station name. For example, now-playing text "X" on a remote item with uri "u"
            // gives the listening_to text for "X", then a space and "u".
            case id.pritafen.dangdutkoplooffline.R.id.share:
            {
                String shareText = "";
                // The service's now-playing text is skipped when it equals the no_track string.
                if ((audioService != null) && (audioService.hasCurrentTrack()))
                {
                    String nowPlayingTitle = audioService.getNowPlayingText();
                    if ( (nowPlayingTitle != null) && (nowPlayingTitle.length() > 0) )
                    {
                        if (nowPlayingTitle.equals(getString(id.pritafen.dangdutkoplooffline.R.string.no_track)) == false)
                        {
                            shareText = getString(id.pritafen.dangdutkoplooffline.R.string.listening_to, nowPlayingTitle);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    // Here the remote uri is appended after the formatted text, not inside it as
                    // getListeningText does.
                    if ((currentItem != null) && (currentItem.isRemote()))
                    {
                        if (shareText.length() > 0)
                            shareText = shareText + " ";

                        shareText = shareText + currentItem.uri;
                    }
                }
                else if ( (playlist != null) && (playlist.getCurrentIndex() != -1) )
                {
                    // Without a service track, the local current item is described by
                    // getListeningText.
                    shareText = getListeningText(playlist.getCurrentItem());
                }

                // The station-name fallback means the share text is never empty.
                if (shareText.length() == 0)
                    shareText = getString(id.pritafen.dangdutkoplooffline.R.string.listening_to, DisplayUtils.getStationName(this, stationId));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(sendIntent);

                handled = true;
            }
            break;

            // The shuffle items store the order silently; a null message shows no toast.
            case id.pritafen.dangdutkoplooffline.R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, null);
            break;

            case id.pritafen.dangdutkoplooffline.R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, null);
            break;

            // Repeat changes from this menu need a playlist and pass no toast message.
            case id.pritafen.dangdutkoplooffline.R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            break;

            case id.pritafen.dangdutkoplooffline.R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            break;

            case id.pritafen.dangdutkoplooffline.R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            break;

            // The scroll position is saved before the expansion replaces the list, so setupList
            // can scroll back to it.
            case id.pritafen.dangdutkoplooffline.R.id.refresh:
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
            break;

            // Sends the stop action whether or not the service holds this playlist.
            case id.pritafen.dangdutkoplooffline.R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
            break;

            // The "go to current track" item only shows the no-current-track toast.
            case id.pritafen.dangdutkoplooffline.R.id.goto_current_track:
                Toast.makeText(this, id.pritafen.dangdutkoplooffline.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            break;
        }

        // handled, or failing that the base class result, decides the return value.
        if (handled)
            return true;
        else if (super.onOptionsItemSelected(item))
            return true;
        else
            return false;
    }

    /**
     * Saves the list position and current track each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        saveListIndex();
        retainingConfig = false;
    }

    /**
     * Fills the dialogs each time they are shown. The info dialog hides the heading, divider and
     * text of each empty field; the progress dialog starts the metadata fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId)
        {
            case DIALOG_TRACK_INFO:
                // Only filled while showingTrackInfo is set and the view exists; the title falls
                // back to the track_has_no_title string.
                if ( (showingTrackInfo) && (trackInfoView != null) )
                {
                    TextView textView = (TextView) trackInfoView.findViewById(id.pritafen.dangdutkoplooffline.R.id.title_text);
                    if (textView != null)
                    {
                        textView.setText( ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) ? getString(id.pritafen.dangdutkoplooffline.R.string.track_has_no_title) : trackInfoTitle );
                    }

                    final View artistHeading = trackInfoView.findViewById(id.pritafen.dangdutkoplooffline.R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(id.pritafen.dangdutkoplooffline.R.id.artist_line);

                    TextView infoText = (TextView) trackInfoView.findViewById(id.pritafen.dangdutkoplooffline.R.id.artist_text);
                    // The same show-or-hide pattern repeats for artist, album, year, stream info
                    // and description.
                    if ( (trackInfoArtist == null) || (trackInfoArtist.length() == 0) )
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (infoText != null)
                            infoText.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (infoText != null)
                        {
                            infoText.setText(trackInfoArtist);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }

                    final View albumHeading = trackInfoView.findViewById(id.pritafen.dangdutkoplooffline.R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(id.pritafen.dangdutkoplooffline.R.id.album_line);

                    infoText = (TextView) trackInfoView.findViewById(id.pritafen.dangdutkoplooffline.R.id.album_text);
                    if ( (trackInfoAlbum == null) || (trackInfoAlbum.length() == 0) )
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (infoText != null)
                            infoText.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (infoText != null)
                        {
                            infoText.setText(trackInfoAlbum);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }

                    final View yearHeading = trackInfoView.findViewById(id.pritafen.dangdutkoplooffline.R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(id.pritafen.dangdutkoplooffline.R.id.year_line);
                    infoText = (TextView) trackInfoView.findViewById(id.pritafen.dangdutkoplooffline.R.id.year_text);
                    if ( (trackInfoYear == null) || (trackInfoYear.length() == 0) )
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (infoText != null)
                            infoText.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (infoText != null)
                        {
                            infoText.setText(trackInfoYear);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(id.pritafen.dangdutkoplooffline.R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(id.pritafen.dangdutkoplooffline.R.id.shoutcast_line);
                    infoText = (TextView) trackInfoView.findViewById(id.pritafen.dangdutkoplooffline.R.id.shoutcast_text);
                    if ( (trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0) )
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (infoText != null)
                            infoText.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (infoText != null)
                        {
                            infoText.setText(trackInfoShoutcast);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(id.pritafen.dangdutkoplooffline.R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(id.pritafen.dangdutkoplooffline.R.id.description_line);

                    infoText = (TextView) trackInfoView.findViewById(id.pritafen.dangdutkoplooffline.R.id.description_text);
                    if ( (trackInfoDescription == null) || (trackInfoDescription.length() == 0) )
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (infoText != null)
                            infoText.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (infoText != null)
                        {
                            infoText.setText(trackInfoDescription);
                            infoText.setVisibility(View.VISIBLE);

                            // Only the description restores the saved scroll offset.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(id.pritafen.dangdutkoplooffline.R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its text; trackInfoScrollY is read when the runnable runs.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            break;

            case DIALOG_GETTING_TRACK_INFO:
            {
                // With no item to fetch, the progress dialog is removed through a posted runnable,
                // outside this prepare call.
                final AudioItem item = trackInfoItem;
                if ( item == null )
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    break;
                }

                // Live streams go through the stream metadata task, except a uri that failed last
                // time, which shows empty stream info at once.
                if ( item.type.isLiveStream() )
                {
                    // isNewHtml is false for a null uri too, so such an item also gets empty info.
                    if ( isNewHtml(item.uri) )
                    {
                        trackInfoItem = item;

                        // A null result fails the instanceof test, so the uri is recorded as bad
                        // and empty info is shown.
                        LiveMetadataTask.Callback listener = new LiveMetadataTask.Callback()
                        {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo result)
                            {
                                if (result instanceof ShoutcastInfo)
                                    showTrackInfo(item, (ShoutcastInfo) result);
                                else
                                {
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            }

                            // A page that failed gives onError before onShoutcastInfo(empty).
                            @Override
                            public void onError(String url, int code)
                            {
                                // Records the failing uri only; the dialog update comes from the
                                // onShoutcastInfo call that follows.
                                lastBadHtml = item.uri;
                            }
                        };

                        // The task is stored before execute so a cancel can reach it.
                        LiveMetadataTask task = new LiveMetadataTask(listener);
                        metadataTask = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }

                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                trackInfoItem = item;

                // Asset and file results are not used: showTrackInfo gets null, so setTrackInfo
                // shows the item's own title and description with no stream block.
                InfoCallback listener = new InfoCallback()
                {
                    @Override
                    public void onTrackInfo(TrackInfo result)
                    {
                        showTrackInfo(item, null);
                    }
                };

                // Asset tracks are opened as file descriptors from the app's assets; other items
                // go to the file task by uri.
                if (item.isAsset())
                {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    metadataTask = task;

                    try
                    {
                        String filename = item.uri;
                        // A non-empty audio folder is prefixed, so folder "audio" and uri "a.mp3"
                        // open "audio/a.mp3". playlist is dereferenced here without a null check.
                        String audioFolder = playlist.audioFolder;
                        if ((audioFolder != null) && ("".equals(audioFolder) == false))
                            filename = audioFolder + "/" + filename;

                        // Opening the descriptor can throw IOException, which is handled below.
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
                        return;
                    }
                    catch(IOException e)
                    {
                        // When the asset cannot be opened, the info dialog is still shown, filled
                        // from the item alone, with the same posted steps as showTrackInfo.
                        e.printStackTrace();
                        metadataTask = null;
                        trackInfoItem = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    setTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }

                // Every item that is neither a live stream nor an asset reaches this file task.
                FileMetadataTask task = new FileMetadataTask(listener);
                metadataTask = task;
                task.execute(new String[] { item.uri });
                return;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return (super.onPrepareOptionsMenu(menu));
    }

    /**
     * Runtime storage permission results. Request codes 1 to 3 map to ringtone, notification and
     * alarm and act on pendingTrackIndex when the first grant is positive; other codes go to the
     * base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_SET_AS_RINGTONE_PERMISSION:
                // An empty grantResults array, as with an interrupted request, counts as a denial.
                if ( (grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) )
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            break;

            case REQUEST_SET_AS_NOTIFICATION_SOUND_PERMISSION:
                if ( (grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) )
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            break;

            case REQUEST_SET_AS_ALARM_SOUND_PERMISSION:
                if ( (grantResults.length > 0) && (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) )
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending pair is cleared after every result, including denials and unrelated codes.
        pendingRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * After a stop and restart, an expandable playlist is refreshed according to the manager's
     * status.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // AdManager.reset runs only for expandable playlists.
        if (playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus playlistStatus = Radio249436_PlaylistManager.getStatus(this);

            // An EXPANDED status starts a new expansion; a SAVED status reloads the saved file if
            // it is at most 24 hours old; other statuses do nothing.
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining state; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog state, the bad-stream uri and the refresh flags for onCreate to
     * restore.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        if (trackInfoItem != null)
            state.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        state.putString(LAST_BAD_7_HTML, lastBadHtml);
        state.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing; otherwise
        // TRACK_INFO_SCROLL_Y is not written and onCreate reads its default 0.
        if ( (showingTrackInfo) && (trackInfoView != null) )
        {
            View scrollView = trackInfoView.findViewById(id.pritafen.dangdutkoplooffline.R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        // The text fields are saved even when no dialog is showing; null values are stored as
        // null.
        state.putString(TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(TRACK_INFO_YEAR, trackInfoYear);
        state.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        state.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshPending);
        state.putBoolean(NEED_REFRESH_ACTION, needsRefresh);
        state.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        state.putString(STATUS_TEXT, statusText);

    }

    /**
     * Binds the player service and registers the three local receivers, then updates the controls.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type preference is reread on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind intent carries the START action and the player type extra; BIND_AUTO_CREATE
        // creates the service if it is not running.
        if ((serviceBound == false) && (serviceBinding == false))
        {
            serviceBinding = true;
            Intent serviceIntent = new Intent("id.pritafen.dangdutkoplooffline.audio.action.START", null, this, AudioService.class);

            serviceIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.PLAYER_TYPE", 3);

            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop nulls
        // it, so each start registers exactly one of each.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("id.pritafen.dangdutkoplooffline.broadcast.STATE_CHANGED");

            intentFilter.addAction("id.pritafen.dangdutkoplooffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("id.pritafen.dangdutkoplooffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("id.pritafen.dangdutkoplooffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("id.pritafen.dangdutkoplooffline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Ringtone results come from SetRingtoneService.
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("id.pritafen.dangdutkoplooffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("id.pritafen.dangdutkoplooffline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("id.pritafen.dangdutkoplooffline.Radio249436.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("id.pritafen.dangdutkoplooffline.Radio249436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("id.pritafen.dangdutkoplooffline.Radio249436.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("id.pritafen.dangdutkoplooffline.Radio249436.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("id.pritafen.dangdutkoplooffline.Radio249436.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // On the first start audioService is still null and nothing changes; on a restart the
        // reference kept from before still works.
        refreshPlayerUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels the cache sync, unbinds, unregisters
     * the receivers and drops cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding.
        if ( (playlistExpandable) && (Radio249436_PlaylistManager.isSavingOrExpanding(this) == false) )
            savePlaylistToFile();

        // Cancelling with interrupt set stops the cache sync loop at its next check.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds whether the connection completed or is still pending, then clears both flags so
        // onStart binds again.
        if ((serviceBound) || (serviceBinding))
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped, so the next refreshPlayerUi finds trackTitleView null and
        // rewrites the title from the service.
        trackTitleView = null;
        seekBar = null;
        // The spinner stops with the screen; refreshPending is cleared too.
        stopRefreshAnimation();
    }

    /**
     * A swatch color of -1 means none was found, so only the controls background is skipped; the
     * dark color still goes to applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchPrimaryColor, int swatchPrimaryDarkColor)
    {
        // The controls bar is found by the stub's id here and cast to LinearLayout.
        if (swatchPrimaryColor != -1)
        {
            swatchColor = swatchPrimaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(id.pritafen.dangdutkoplooffline.R.id.music_controls);

            if (musicControls != null)
                musicControls.setBackgroundColor(swatchColor);
        }

        applyToolbarColor(swatchPrimaryDarkColor);
    }

    @Override
    protected void onUserLeaveHint()
    {

    }

    private SharedPreferences getPrefs()
    {
        return (getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's player state and
     * current index.
     */
    private void saveListIndex()
    {
        if (layoutManager == null)
            return;

        // findFirstCompletelyVisibleItemPosition returns -1 (RecyclerView.NO_POSITION) for an
        // empty list.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1)
            index = 0;

        // getPreferences writes to this activity's own file, not to PREFS_NAME.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt(LIST_INDEX, index);
                // playlist.playerState is dereferenced directly, so it must not be null.
                if (playlist != null)
                {
                    AudioService.PlayerState state = playlist.playerState;
                    String stateName = state.name();

                    editor.putString(PLAYER_STATE, stateName);
                    editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                }

                // commit writes synchronously, so the values are on disk before the screen is
                // gone.
                editor.commit();
            }
        }
    }

    /**
     * Applies an order to the local playlist, to the service's playlist and to the stored
     * preference, so the next launch reads it back through getPlaylistOrder. A null or empty
     * message shows no toast.
     */
    private void setPlaylistOrder(Playlist.PlaylistOrder order, String message)
    {
        if (playlist != null)
            playlist.order = order;

        // The service's playlist gets the order even when it is a different playlist from this
        // one.
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
            servicePlaylist.order = order;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, order.name());
                editor.commit();
            }
        }

        // showToast checks the message again; this check keeps the call out for null or empty
        // messages.
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Like setPlaylistOrder, but the service is updated through setRepeatMode on the service
     * itself instead of on its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * True when the bound service is playing from a playlist that matches this one. Playback
     * routing, receiver updates and the play/pause state all depend on this test.
     */
    private boolean isCurrentPlaylist()
    {
        return ( (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())) );
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than the given age. The
     * result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxSaveAgeMS)
    {
        Intent serviceIntent = new Intent("id.pritafen.dangdutkoplooffline.Radio249436.PlaylistManager.action.LOAD", null, this, Radio249436_PlaylistManager.class);

        serviceIntent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The age is sent as a long in milliseconds; onCreate passes 86,400,000 (24 hours) or 0.
        serviceIntent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxSaveAgeMS);
        startService(serviceIntent);
    }

    /**
     * Hands the current playlist to the manager through its static setter, then starts the save.
     */
    private void savePlaylistToFile()
    {
        Intent serviceIntent = new Intent("id.pritafen.dangdutkoplooffline.Radio249436.PlaylistManager.action.SAVE", null, this, Radio249436_PlaylistManager.class);

        serviceIntent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist must be set before startService, because the manager reads it from there.
        Radio249436_PlaylistManager.setPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager, then saves it. An empty
     * playlist with this screen's key, order and owner is handed over first, and the array
     * resource ids travel as extras. The result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent serviceIntent = new Intent("id.pritafen.dangdutkoplooffline.Radio249436.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio249436_PlaylistManager.class);
        // Repeat starts OFF, as in the fixed build; the receiver resets it to OFF again on
        // arrival.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.key = "Radio249436/radio_playlist_888270_677140_249436";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.order = getPlaylistOrder();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = this.getClass().getName();

        Radio249436_PlaylistManager.setPlaylist(playlistBuilder.build());
        serviceIntent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILES_RES_ID", id.pritafen.dangdutkoplooffline.R.array.Radio249436_track_files);
        serviceIntent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.TITLES_RES_ID", id.pritafen.dangdutkoplooffline.R.array.Radio249436_track_titles);
        serviceIntent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", id.pritafen.dangdutkoplooffline.R.array.Radio249436_track_descriptions);
        serviceIntent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", id.pritafen.dangdutkoplooffline.R.array.Radio249436_track_types);
        serviceIntent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The expand request also asks the manager to save after expanding, so the
        // PLAYLIST_EXPANDED branch does not save.
        serviceIntent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);
        // The spinner runs until the expanded or expansion-error broadcast stops it.
        startRefreshAnimation();
    }

    /**
     * Puts a progress bar in place of the refresh icon. Without the menu item yet, it only records
     * the request in refreshPending, and onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation()
    {
        boolean pending;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
            pending = false;
        }
        else
            pending = true;

        refreshPending = pending;
    }

    /**
     * Clears the spinner and any pending spinner request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshPending = false;
    }

    /**
     * Attaches the playlist to the list, restores the saved scroll position and handles a pending
     * auto-play. It runs both for the fixed playlist in onCreate and for playlists delivered by
     * the manager.
     */
    private void setupList()
    {
        if (recyclerView == null)
            return;

        // The first call creates the adapter, with this activity as click and context-menu
        // listener; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, id.pritafen.dangdutkoplooffline.R.layout.audio_list_row_radio249436));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Reads LIST_INDEX from the same getPreferences file saveListIndex writes; 0 is used when
        // none is stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt(LIST_INDEX, 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // Auto-play needs the bound service; if it is not bound yet, playerConnection performs the
        // same check when it connects.
        if ((playlist != null) && (audioService != null))
        {
            boolean matchesAudioService;

            // An explicit track wins over track 0. Both requests are consumed even when playback
            // does not start.
            if (autoPlayTrack >= 0)
            {
                matchesAudioService = playlist.matches(audioService.getPlaylist());
                // Playback starts only if the service is stopped, or paused on a different
                // playlist. For example, paused on this same playlist leaves the pause alone.
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (matchesAudioService == false)))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
                autoPlayFirst = false;
            }
            else if (autoPlayFirst)
            {
                matchesAudioService = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (matchesAudioService == false)))
                    playTrack(0);
                autoPlayFirst = false;
            }

        }
    }

    /**
     * Updates the title, elapsed time and play/pause buttons from the service, but only while the
     * service is playing this playlist.
     */
    private void refreshPlayerUi()
    {
        if ((audioService != null) && (isCurrentPlaylist()))
        {
            String text;
            int position;

            if (audioService.hasCurrentTrack())
            {
                // The title is fetched only when the cached view is null, as after onStop or
                // playTrack cleared it; otherwise the receiver keeps it current.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                position = audioService.getPosition();
                // A position of -1 shows "0:00"; otherwise TimeFormat formats the service
                // position.
                text = (position != -1) ? TimeFormat.format(position) : "0:00";
                setTimeText(text);

                // While playing, the once-a-second progress updater is scheduled on the time view.
                if ( (audioService.isPlaying()) && (timeCurrentView != null) )
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
            }
            else
            {
                text = "0:00";
                setTimeText(text);
            }

            // The button state follows isPlaying even when there is no current track.
            setPlayPauseVisible(audioService.isPlaying());
        }
    }

    /**
     * Makes exactly one of play and pause visible. Pause shows only while playing and this
     * playlist is the service's; for example, a service playing another playlist leaves play
     * visible here.
     */
    private void setPlayPauseVisible(boolean playing)
    {
        // The receiver passes true for Preparing too, so pause appears before the audio starts.
        boolean visible = (playing) && (isCurrentPlaylist());

        if (playButton == null)
            playButton = (ImageButton) findViewById(id.pritafen.dangdutkoplooffline.R.id.play);
        if (playButton != null)
        {
            if (visible)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(id.pritafen.dangdutkoplooffline.R.id.pause);
        if (pauseButton != null)
        {
            if (visible)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Looks the time view up lazily and writes the text if the view exists.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(id.pritafen.dangdutkoplooffline.R.id.time_current);
        }

        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Keeps the text in statusText even when no view exists, so it can be saved and restored.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(id.pritafen.dangdutkoplooffline.R.id.track_title);
        }

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * True only for a non-empty name whose file exists at the cache service's path, and only while
     * that service is bound.
     */
    private boolean isCachedFile(String filename)
    {
        return ( (audioCacheService != null) && (filename != null) && (filename.length() > 0) && (new File(audioCacheService.getCachedPath(filename)).exists()) );
    }

    /**
     * Fills the info fields for the dialog. With no stream info, or the empty instance (compared
     * by reference), only the title and description are set. With stream info, the title gains two
     * line breaks and the song title, and a five-line block is built: status, current and unique
     * listeners, peak, maximum, and bitrate.
     */
    private void setTrackInfo(AudioItem track, ShoutcastInfo shoutcastInfo)
    {
        String shoutcastInformation = "";

        // For example, title "Radio" with song "Tune" becomes "Radio", a blank line, then "Tune";
        // an empty song title leaves just "Radio".
        if ( (shoutcastInfo == null) || (shoutcastInfo == ShoutcastInfo.empty()) )
            trackInfoTitle = track.title;
        else
        {
            String lineSeparator = System.getProperty("line.separator");
            String metadata = shoutcastInfo.getSongTitle();

            trackInfoTitle = (metadata.length() > 0) ? track.title + lineSeparator + lineSeparator + metadata : track.title;

            // A non-zero status selects the online string, and zero selects offline.
            String temp = getString((shoutcastInfo.status != 0) ? id.pritafen.dangdutkoplooffline.R.string.metadata_status_online : id.pritafen.dangdutkoplooffline.R.string.metadata_status_offline);
            shoutcastInformation = temp + lineSeparator;
            temp = getString(id.pritafen.dangdutkoplooffline.R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);

            shoutcastInformation = shoutcastInformation + temp + lineSeparator;
            temp = getString(id.pritafen.dangdutkoplooffline.R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);

            shoutcastInformation = shoutcastInformation + temp + lineSeparator;
            temp = getString(id.pritafen.dangdutkoplooffline.R.string.metadata_max_listeners, shoutcastInfo.maxListeners);

            shoutcastInformation = shoutcastInformation + temp + lineSeparator;
            temp = getString(id.pritafen.dangdutkoplooffline.R.string.metadata_bitrate, shoutcastInfo.bitrate);
            shoutcastInformation = shoutcastInformation + temp;
        }

        trackInfoShoutcast = shoutcastInformation;
        // Artist, album and year are always blanked, so those rows are hidden in the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * True when the device reports a phone type other than none. A missing telephony manager also
     * counts as true.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return ( (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) );
    }

    /**
     * Starts SetRingtoneService for the track and sound type after checking prerequisites.
     * External storage must be mounted, the item must exist, it must not be a live stream, and a
     * ringtone needs telephony; each failure shows its own toast.
     */
    private void setAsSound(int track, int type)
    {
        String storageState = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(storageState);

        if (mounted)
        {
            AudioItem item = null;

            if (playlist != null)
            {
                if (playlist.isValidIndex(track))
                    item = playlist.getItem(track);
                if (item != null)
                {
                    // The toast names the sound type through getSoundTypeName.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(id.pritafen.dangdutkoplooffline.R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if ( (hasTelephony() == false) && (type == RingtoneManager.TYPE_RINGTONE) )
                    {
                        Toast.makeText(this, id.pritafen.dangdutkoplooffline.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The item, the audio folder and the RingtoneManager type go to the
                        // service; its outcome comes back as a local broadcast to
                        // SetRingtoneReceiver.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);

                        serviceIntent.putExtra("id.pritafen.dangdutkoplooffline.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("id.pritafen.dangdutkoplooffline.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        serviceIntent.putExtra("id.pritafen.dangdutkoplooffline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                }
                else
                    Toast.makeText(this, id.pritafen.dangdutkoplooffline.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, id.pritafen.dangdutkoplooffline.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(id.pritafen.dangdutkoplooffline.R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Makes a track current and asks the service to play it. The item is taken from the adapter,
     * so a track with no adapter or no item only changes the current index.
     */
    private void playTrack(int track)
    {
        if (playlist != null)
            playlist.setCurrentIndex(track);

        // The recycler view must exist, since it is dereferenced without a check.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter == null) ? null : (AudioItem) adapter.getItem(track);

        if ((item != null) && (audioService != null))
        {
            // The playlist is handed over first so TRACK_INDEX refers to it, and auto-resume is
            // turned off.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Radio249436.this, audioService.getClass());

            serviceIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.TRACK_INDEX", track);

            startService(serviceIntent);
            // The title view is cleared so the next refreshPlayerUi rewrites the title for the new
            // track.
            trackTitleView = null;

            // If the service is not bound yet, the same play intent is used to bind it;
            // playerConnection then refreshes the UI.
            if (serviceBound == false)
            {
                serviceBinding = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshPlayerUi();

        }
    }

    /**
     * Makes a newly delivered playlist the service's playlist without losing its place. If the
     * service holds a different object that matches it, the current index moves over: the
     * service's own index when its item is the current item, otherwise the current item found in
     * the new list by identity, then by uri. The player state is copied before the handover.
     */
    private void syncWithService(Playlist temp)
    {
        if ((audioService != null) && (temp != null))
        {
            Playlist audioServicePlaylist = audioService.getPlaylist();

            if (audioServicePlaylist != null)
            {
                Playlist.checkState();

                // The index carry-over runs only when the service's playlist is a different
                // object; an unrelated playlist returns without any handover.
                if (audioServicePlaylist.isSameAs((Object) playlist) == false)
                {
                    if (audioServicePlaylist.matches(temp) == false)
                        return;

                    int track = audioServicePlaylist.getCurrentIndex();
                    AudioItem item;

                    // For example, service index 4 whose item is not the item playing leads to a
                    // search; if the playing item is at 7 in the new list, index 7 is set.
                    if ((track == -1) || (AudioItem.areSame(audioServicePlaylist.getItem(track), audioService.getCurrentItem()) == false))
                    {
                        item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            // indexOf is tried first, then indexOfUri; -1 from both leaves the
                            // index unchanged.
                            track = temp.indexOf(item);
                            if (track == -1)
                                track = temp.indexOfUri(item.uri);
                        }
                        else
                            track = -1;
                    }

                    // Only a valid index is applied, so -1 keeps the new list's own current index.
                    if (temp.isValidIndex(track))
                    {
                        temp.setCurrentIndex(track);
                    }
                }
                // The service's state is copied even when the index was not changed.
                temp.playerState = audioService.getState();
            }

            // The service ends up holding the new list whether or not the index was carried over.
            audioService.setPlaylist(temp);
            audioService.playerType = 3;
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts.
     */
    private String getSoundTypeName(int type)
    {
        int resId;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = id.pritafen.dangdutkoplooffline.R.string.ringtone;
            break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = id.pritafen.dangdutkoplooffline.R.string.notification_sound;
            break;

            case RingtoneManager.TYPE_ALARM:
                resId = id.pritafen.dangdutkoplooffline.R.string.alarm_sound;
            break;

            default:
                // Only the three types used by this screen are accepted.
                throw(new IllegalArgumentException("Invalid type: " + type));
        }

        return (getString(resId));
    }

    /**
     * Ensures the storage permission before setting a sound. The request is parked in the pending
     * pair first. Without permission, a rationale dialog or a direct runtime request follows, with
     * the action (1 to 3) as its request code, and onRequestPermissionsResult finishes it. With
     * permission, the sound is set at once and the pair cleared.
     */
    private void checkStorageAndSetSound(int requestedAction, int trackIndex)
    {
        pendingRequest = requestedAction;
        pendingTrackIndex = trackIndex;

        // Storage permission is checked with the support library, so this works below API 23 as
        // well.
        if ( ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED )
        {
            // When the system advises a rationale, the runtime request waits until the user
            // confirms the explanation dialog.
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == true )
            {
                showPermissionDialog(getString(id.pritafen.dangdutkoplooffline.R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The code reads pendingRequest when the button is tapped, which
                                // still holds the requested action.
                                ActivityCompat.requestPermissions(Radio249436.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequest);
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequest = -1;
                                pendingTrackIndex = -1;
                            break;

                            default:
                                pendingRequest = -1;
                                pendingTrackIndex = -1;
                            break;
                        }
                    }

                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
                ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestedAction);
        }
        else
        {
            // The action values double as the request codes, so this switch uses the same
            // constants.
            switch (requestedAction)
            {
                case REQUEST_SET_AS_RINGTONE_PERMISSION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

                case REQUEST_SET_AS_NOTIFICATION_SOUND_PERMISSION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

                case REQUEST_SET_AS_ALARM_SOUND_PERMISSION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            // Cleared only on the granted path; the other paths clear it later in their own
            // callbacks.
            pendingRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the need for system write-settings permission and, on OK, opens the system screen
     * for this package. The pending pair waits for onActivityResult under request code 50; cancel
     * or dismissal clears it.
     */
    private void requestWriteSettings(int requestedAction, int trackIndex)
    {
        pendingRequest = requestedAction;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(id.pritafen.dangdutkoplooffline.R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS opens the per-app screen selected by the
                        // package: uri.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:id.pritafen.dangdutkoplooffline"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                    break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequest = -1;
                        pendingTrackIndex = -1;
                    break;

                    default:
                        pendingRequest = -1;
                        pendingTrackIndex = -1;
                    break;
                }
            }

        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Shows a two-button dialog; the same listener serves both buttons and tells them apart by its
     * which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Below API 23 (M) there is no runtime write-settings check, so writing counts as allowed.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * True for a non-null uri other than the last one that failed.
     */
    private boolean isNewHtml(String itemFilename)
    {
        return ( (itemFilename != null) && (itemFilename.equals(lastBadHtml) == false) );
    }

    /**
     * Called from metadata callbacks. The task and item are cleared at once, and the dialog steps
     * are posted to the handler. The order matters: remove the progress dialog, fill the fields,
     * reset the scroll, set the flag, then show the info dialog, because onPrepareDialog fills the
     * view only while showingTrackInfo is set.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // Clearing these first stops the progress dialog's cancel listener from cancelling a fetch
        // that has already ended.
        metadataTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Reuses one Toast, creating it on first use; null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Picks the tint for the player controls. A dark color of -1 means no swatch, so the toolbar
     * theme's primary color is used if that theme attribute resolves; otherwise baseColor keeps
     * its last value. adjustedColor is the theme's accent for that base. Play, pause, stop, the
     * title and the time are then tinted with baseColor.
     */
    private void applyToolbarColor(int swatchPrimaryDarkColor)
    {
        if (swatchPrimaryDarkColor == -1)
        {
            int darkThemeId = ThemeUtils.getThemeResId(this, id.pritafen.dangdutkoplooffline.R.attr.toolbar_theme);

            if (darkThemeId != 0)
            {
                Context themed = ThemeUtils.getThemedContext(this, darkThemeId);
                swatchPrimaryDarkColor = ThemeUtils.getPrimaryColor(themed);
                baseColor = swatchPrimaryDarkColor;
            }
        }
        else
            baseColor = swatchPrimaryDarkColor;
        // adjustedColor falls back to baseColor when the theme attribute does not resolve.
        adjustedColor = baseColor;
        int darkThemeId = ThemeUtils.getThemeResId(this, id.pritafen.dangdutkoplooffline.R.attr.toolbar_theme);

        if (darkThemeId != 0)
        {
            Context themed = ThemeUtils.getThemedContext(this, darkThemeId);
            adjustedColor = ThemeUtils.getAccentColor(themed, baseColor);
        }

        // SRC_IN replaces each icon's color with baseColor while keeping the icon's shape.
        ImageView imageView = (ImageView) findViewById(id.pritafen.dangdutkoplooffline.R.id.play);
        if (imageView != null)
            imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(id.pritafen.dangdutkoplooffline.R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(id.pritafen.dangdutkoplooffline.R.id.track_title);
        if (textView != null)
            textView.setTextColor(baseColor);
        textView = (TextView) findViewById(id.pritafen.dangdutkoplooffline.R.id.time_current);
        if (textView != null)
            textView.setTextColor(baseColor);
        imageView = (ImageView) findViewById(id.pritafen.dangdutkoplooffline.R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The base class calls this to set the screen's layout.
     */
    @Override
    protected void setContentView()
    {
        setContentView(id.pritafen.dangdutkoplooffline.R.layout.audio_main);
    }

    /**
     * Each run copies the service position to the time text and, if present, the seek bar, then
     * reschedules itself one second later while the service plays. When playback stops, the chain
     * ends.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 still goes to the seek bar as -1, while the text shows
                    // "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress( (int) position );
                        String text = TimeFormat.format( (int) position );
                        setTimeText(text);
                    }
                    else
                    {
                        seekBar.setProgress( (int) position );
                        setTimeText("0:00");
                    }

                    // The seek bar is used as the scheduler when it exists; otherwise the time
                    // view is.
                    if ( audioService.isPlaying() )
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                {
                    // This path needs timeCurrentView to be set to reschedule.
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        String text = TimeFormat.format( (int) position );
                        setTimeText(text);
                    }
                    else
                        setTimeText("0:00");

                    if ( audioService.isPlaying() )
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }

        }
    };

    /**
     * Toggles the time display on each tick while paused, so the elapsed time blinks. The receiver
     * starts it on pause and stops it, making the time visible again, on prepare, play and stop.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Connection to the cache service. On connect it switches the service to the shared cache file
     * and merges in this screen's own file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The service instance comes from the binder's serviceRef.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The shared file is selected before the merge, so the per-screen records merge into
            // it.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio249436_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // The service reference is kept; only the bound flag and the status listener are
            // cleared.
            cacheServiceBound = false;
            cacheStatusListener = null;
        }
    };

    /**
     * Connection to the player service. On connect, the controls are refreshed, the time blinks if
     * paused on this playlist, and the two playlists are reconciled. A matching non-empty service
     * playlist replaces the local one so both share one object; an empty or missing one is
     * replaced by the local playlist. Pending auto-play then runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            Playlist playlist2;

            // The service instance comes from the binder's serviceRef.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();

            // Paused on this playlist: the time display starts blinking at once.
            if ((audioService != null) && (isCurrentPlaylist()) && (audioService.getState() == AudioService.PlayerState.Paused))
            {
                if (blinker != null)
                    blinker.start();
            }

            // Without a local playlist yet, as while the manager is still loading, reconciliation
            // and auto-play wait for the manager's broadcast.
            if ((playlist != null) && (audioService != null))
            {
                playlist2 = audioService.getPlaylist();

                // A non-empty service playlist that does not match is left alone, so another
                // screen's playback is not disturbed.
                if ((playlist2 != null) && (playlist2.size() != 0))
                {
                    // Adopting the service's object means index changes made by the service show
                    // up in this list.
                    if (playlist.matches(playlist2))
                    {
                        playlist = playlist2;

                        audioService.playerType = 3;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playlist2);
                    }
                }
                else
                {
                    // The service had no playlist or an empty one, so it takes this one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }

                // As in setupList, auto-play starts only when the service is stopped, or paused on
                // a different playlist. An explicit AUTOPLAY_TRACK index wins over the first
                // track. Both requests are consumed so they fire once.
                boolean mayAutoPlay = (audioService.isStopped()) || ((audioService.isPaused()) && (playlist.matches(playlist2) == false));
                // The early return skips the track-0 request, which is cleared above.
                if (autoPlayTrack >= 0)
                {
                    if (mayAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }

                if (autoPlayFirst)
                {
                    if (mayAutoPlay)
                        playTrack(0);
                    autoPlayFirst = false;
                }

            }

        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("id.pritafen.dangdutkoplooffline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("id.pritafen.dangdutkoplooffline.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies the manager's results to this screen. A loaded or expanded playlist replaces the
     * local one, gets repeat OFF and the stored order, is synced with the service and shown. A
     * failed load triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The action names carry the PlaylistManager prefix registered in onStart.
            String action = intent.getAction();

            if ("id.pritafen.dangdutkoplooffline.Radio249436.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean autoPlay = false;

                // Decided before the local playlist is replaced: the service gets the new list
                // only if it has none or holds one matching the old local list.
                if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist))))
                    autoPlay = true;

                // A loaded playlist always starts with repeat OFF, whatever the stored repeat
                // mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder playlistOrder = getPlaylistOrder();
                Playlist tempPlaylist = Radio249436_PlaylistManager.getPlaylist();

                if (tempPlaylist != null)
                {
                    // The manager's object is adopted directly.
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;

                    // Syncing first carries the service's current track into the new list;
                    // setupList then attaches it and may auto-play.
                    syncWithService(playlist);
                    setupList();

                    // The loaded playlist is written back to file, which refreshes the saved copy.
                    savePlaylistToFile();

                    if (autoPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlayerUi();

                    // Paused on this playlist: the time display starts blinking.
                    if ((audioService != null) && (isCurrentPlaylist()) && (audioService.getState() == AudioService.PlayerState.Paused))
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("id.pritafen.dangdutkoplooffline.Radio249436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist();
            }
            else if ("id.pritafen.dangdutkoplooffline.Radio249436.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as a load, but without writing back, since the expand request
                // asked the manager to save.
                boolean autoPlay = false;

                if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist))))
                    autoPlay = true;

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder playlistOrder = getPlaylistOrder();
                Playlist tempPlaylist = Radio249436_PlaylistManager.getPlaylist();

                if (tempPlaylist != null)
                {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;

                    syncWithService(playlist);
                    setupList();

                    if (autoPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if ("id.pritafen.dangdutkoplooffline.Radio249436.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("id.pritafen.dangdutkoplooffline.Radio249436.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The error carries the failed stage as a PlaylistStatus name.
                String playlistStatusString = intent.getStringExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.STATUS");

                if (playlistStatusString != null)
                {
                    // valueOf throws for a name that is not a constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);

                    switch (playlistStatus)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        break;

                        // Only an expansion error changes the UI, by stopping the spinner; load
                        // and save errors are ignored.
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

    /**
     * Updates the controls from player broadcasts. Every broadcast is ignored while the service is
     * not playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // isCurrentPlaylist also covers a null service, so the state branches below can reach
            // the service.
            if (isCurrentPlaylist() == false)
                return;

            if ("id.pritafen.dangdutkoplooffline.broadcast.STATE_CHANGED".equals(action))
            {
                String playerState = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.STATE");
                intent.getIntExtra("id.pritafen.dangdutkoplooffline.extra.PLAYER_TYPE", 0);
                // valueOf throws on a null or unknown state name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(playerState);

                switch (state)
                {
                    // Preparing shows pause and a steady time of "0:00" with the seek bar at 0,
                    // before any audio plays.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        // Passing true here shows pause even though isPlaying may still be false.
                        setPlayPauseVisible(true);

                        if ((blinker != null) && (timeCurrentView != null))
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress( (int) 0 );
                        }
                        setTimeText("0:00");
                    break;

                    // Playing refreshes everything, which also restarts the once-a-second progress
                    // updater.
                    case Playing:
                        refreshPlayerUi();
                        setPlayPauseVisible(true);

                        if ((blinker != null) && (timeCurrentView != null))
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    break;

                    // Paused shows play and starts the blinking time.
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinker != null)
                            blinker.start();
                    break;

                    // Stopped resets the seek bar and time, shows play, stops the blinking, and
                    // blanks the title unless it is null or already the no_track string.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(id.pritafen.dangdutkoplooffline.R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress( (int) 0 );
                        setTimeText("0:00");
                        setPlayPauseVisible(false);
                        if ((blinker != null) && (timeCurrentView != null))
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // For example, a title of "Song A" becomes empty, while the no_track text
                        // is kept.
                        if ( (statusText == null) || (statusText.equals(getString(id.pritafen.dangdutkoplooffline.R.string.no_track)) ) )
                            break;
                        setTrackTitle("");
                    break;

                    default:
                    break;
                }

                // Every state change redraws the list so the rows show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("id.pritafen.dangdutkoplooffline.broadcast.POSITION_CHANGED".equals(action))
            {
                // Copies the reported position in milliseconds to the seek bar, if present, and to
                // the time text; a missing extra reads as 0.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("id.pritafen.dangdutkoplooffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress( (int) seekPosition );
                    setTimeText(TimeFormat.format(seekPosition));
                }
                else
                {
                    String text = "";

                    int seekPosition = intent.getIntExtra("id.pritafen.dangdutkoplooffline.extra.SEEK_POSITION", 0);
                    text = TimeFormat.format(seekPosition);
                    setTimeText(text);
                }
            }
            else if ("id.pritafen.dangdutkoplooffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty or missing text becomes the no_track string. While the player is
                // stopped, a non-empty text blanks the title unless the title already shows
                // no_track.
                String nowPlayingText = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.NOW_PLAYING_TEXT");

                // For example, "" shows the no_track text, and "Song B" while stopped over a title
                // "Song A" shows an empty title.
                if ( (nowPlayingText == null) || (nowPlayingText.length() == 0) )
                    nowPlayingText = getString(id.pritafen.dangdutkoplooffline.R.string.no_track);
                else if ( (audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped) )
                {
                    if ( (statusText != null) && (false == statusText.equals(getString(id.pritafen.dangdutkoplooffline.R.string.no_track))) )
                        nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("id.pritafen.dangdutkoplooffline.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("id.pritafen.dangdutkoplooffline.broadcast.ERROR".equals(action))
            {
                // A service error message replaces the track title; a missing message changes
                // nothing.
                String errorMessage = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
}
