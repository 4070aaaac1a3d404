/*
 * Runs a radio playlist screen. It builds the track list from resource arrays, or gets it from
 * Radio249437_PlaylistManager, shows it in a RecyclerView, and passes play, pause, stop, next and
 * previous requests to a bound AudioService as start intents. onStart binds the service and
 * registers local receivers for player, ringtone and playlist-manager broadcasts; onStop unbinds
 * and unregisters them, so UI updates only arrive while the screen is started. Row context actions
 * cover track info, cache downloads, ringtone, notification and alarm sounds, and sharing. Shuffle
 * and repeat modes are kept in shared preferences and copied onto both the screen's and the
 * service's playlist.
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

public class Radio249437 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable is its only user, to test the current theme.
     */
    private static ThemeHelper themeHelper = new ThemeHelper();

    /**
     * Set from the binder in playbackConnection and cleared in onDestroy. Clicks and broadcasts
     * can arrive before binding completes, so the playback paths check it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheBound and cacheService are filled by cacheConnection. While cacheService is null, the
     * download and delete actions fall back to start intents sent to AudioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop, which ends its item loop between items through isCancelled.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheStatusListener loaderTask;

    private MenuItem refreshItem;
    private Playlist playlist;
    private TextView trackTitleView;
    private LocalBroadcastManager broadcastManager;
    private TextView timeView;

    private SeekBar seekBar;
    /**
     * Holds the uri of the last live stream whose status fetch failed. isNewHtml compares against
     * it, so a repeat request for that stream skips the fetch and shows the info dialog without
     * status. LiveCallback sets it on error and clears it when real status arrives. It is kept
     * across recreation under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's description. Saved while the dialog is up and applied by
     * a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text of the track-info dialog. setTrackInfo or FileCallback fills it, onPrepareDialog reads
     * it, and onSaveInstanceState stores it so the dialog shows the same text after recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;

    /**
     * Item whose info is being fetched; non-null means a fetch is pending, and a restored non-null
     * value makes onCreate skip auto-play.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by every callback path.
     */
    BackgroundLoadTask trackInfoTask;

    /**
     * -1 means not looked up yet. onCreate fills it from DisplayUtils, and share text uses it for
     * the station name when there is no track text.
     */
    int stationId = -1;
    /**
     * The sound request (1 ringtone, 2 notification, 3 alarm) and the row it is for. Both survive
     * the permission dialog or the settings screen. -1 in either means nothing is pending; every
     * path that finishes or refuses a request sets both back to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    private int toolbarColor = 0xdfffffff;
    private int toolbarTint = 0xdfffffff;
    /**
     * serviceBinding is set when bindService is called, and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds if either is set,
     * because a pending bind must also be detached.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which context menu entries appear and whether the matching action runs.
     * With the values set here, the menu offers sharing but no sound actions.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Flipped on each blinker tick, so the time view alternates between visible and invisible.
     */
    private boolean blinkOn = false;
    /**
     * Built on the thread that creates the activity, which is the main thread, so runnables posted
     * here by task callbacks touch dialogs and views on that thread.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the starting intent's AutoPlayTrack extra, -1 for none. It is used once, by
     * whichever of refreshAdapter or the service connection first finds both a playlist and a
     * service, and is then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection for the playback service. It adopts the service instance, makes the controls and
     * playlist agree with what the service holds, and then handles any auto-play request still
     * pending.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries the service object through serviceRef.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            // make sure the UI is up-to-date with the service
            refreshPlaybackUi();

            // If this list is paused when the screen connects, the time display blinks, as it does
            // after a Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
                blinker.start();

            // Check if the service has a playlist and make sure it's current
            Playlist servicePlaylist = null;

            if (playlist != null && audioService != null) {
                // A missing or empty service playlist is replaced by this screen's list, with
                // auto-resume off.
                if ((servicePlaylist = audioService.getPlaylist()) == null || servicePlaylist.size() == 0) {
                    // initialize service playlist by giving it the current list
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                } else {
                    // When the service already holds an equal list, the screen adopts the
                    // service's instance, so both share one current index and player state. The
                    // adapter is pointed at that instance so the play icon shows on the right row.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);

                        // refresh list to show the play icon, etc
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // handle auto-play requests: as in refreshAdapter, only when the service is stopped,
                // or paused on another list
                boolean mustPlay = audioService.isStopped() || audioService.isPaused() && !playlist.matches(servicePlaylist);
                // A specific track request takes precedence over start-up auto-play. Both flags
                // are cleared whether or not playback started, so a later reconnect cannot play
                // again.
                if (autoPlayTrack >= 0) {
                    if (mustPlay)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    // playlist autoPlay (when activity first starts)
                    if (mustPlay)
                        playTrackAt(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared here; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. It records the instance, switches the cache to its shared
     * data file and merges this screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // The shared file is selected before mergeAndDelete is given this screen's own file
            // name.
            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Radio249437_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // The cache-status listener is dropped together with the cache connection.
            loaderTask = null;
        }
    };

   /**
    * Background pass over the playlist that brings each item's cache record in line with the file
    * on disk and with the player. It returns Boolean true if it changed any record, and
    * onPostExecute then redraws the rows. activity must be set before execute, because
    * doInBackground dereferences it.
    */
   final class CacheSyncTask extends AsyncTask {

       Radio249437 activity;

       @Override protected final Object doInBackground(Object[] objects) {
           // Starts false and becomes true on any record change; only onPostExecute reads it.
           Boolean result = new Boolean(false);
           if (activity.playlist != null && activity.cacheService != null) {
               // we have a playlist, so sync its state with the cache
               boolean keepCached = CachePolicy.isCacheEnabled();
               boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
               // Stays the empty item when the service is on another list, so no row counts as
               // current.
               AudioItem currentItem = AudioItem.empty();

               if (activity.audioService != null) {
                   // sameList guards the now-playing step below, so another list's current item is
                   // never marked here.
                   boolean sameList = activity.playlist.matches(activity.audioService.getPlaylist());
                   if (sameList)
                       currentItem = activity.audioService.getCurrentItem();
                   int trackCount = activity.playlist.size();

                   // Checked on every pass, so the cancel in onStop ends the loop between items.
                   for (int i = 0; i < trackCount && isCancelled() == false; i++) {
                       AudioItem item = activity.playlist.getItem(i);

                       if (item != null) {
                           String encodedUrl = item.uri;
                           boolean isCurrentItem = item.isSameAs(currentItem);

                           // First, check to make sure the cache is up to date

                           if (activity.cacheService.isDownloaded(encodedUrl)) {
                               // This item is in the cache
                               CacheItem cacheItem = activity.cacheService.getItem(encodedUrl);

                               // Pinned item: the pin stays only if caching is on and the named
                               // file exists. For example, with caching off isCached stays false,
                               // and the pin is removed even if the file is present.
                               if (cacheItem.downloaded) {
                                   // This item is set to be pinned in the cache
                                   boolean isCached = false;
                                   if (keepCached && activity.cacheService != null)
                                       if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                           File file = new File(activity.cacheService.getCachedPath(cacheItem.fileName));
                                           isCached = file.exists();
                                       }

                                   // Remove the pinned setting if there's no cached file
                                   if (isCached == false) {
                                       activity.cacheService.setItemCompleted(encodedUrl, false);
                                       result = new Boolean(true);
                                   }
                               } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                   // This item is in the cache, but isn't pinned
                                   boolean isCached = false;

                                   if (keepCached && activity.cacheService != null)
                                       if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                           File file = new File(activity.cacheService.getCachedPath(cacheItem.fileName));
                                           isCached = file.exists();
                                       }

                                   // If there's a cache file, pin it
                                   if (isCached)
                                       activity.cacheService.setItemCompleted(encodedUrl, true);
                                       // If there's no cache file, mark it as NONE
                                   else
                                       activity.cacheService.setItemState(encodedUrl, CacheItem.CacheState.NONE);
                                   result = new Boolean(true);
                               }

                               // Next, clear QUEUED, PLAYING, and STREAMING

                               CacheItem.CacheState cacheState = cacheItem.state;
                               // With auto-download on, a still-queued item that is cacheable and
                               // not live is passed to downloadItem again. This does not mark the
                               // pass as changed.
                               if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                   // Clear the queue
                                   if (item.isCacheable() && item.type.isLiveStream() == false) {
                                       activity.cacheService.downloadItem(item.uri);
                                   }
                               } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                   if (sameList == false || isCurrentItem == false) {
                                       // the cache thinks this item is playing, but it isn't
                                       activity.cacheService.setItemState(encodedUrl, CacheItem.CacheState.STOPPED);
                                       result = new Boolean(true);
                                   }
                           }

                           // Finally, always set the state of the now-playing item

                           if (isCurrentItem == true && sameList == true) {
                               if (activity.audioService.isPlaying()) {
                                   if (activity.audioService.isStreaming())
                                       activity.cacheService.setItemState(encodedUrl, CacheItem.CacheState.STREAMING);
                                   else
                                       activity.cacheService.setItemState(encodedUrl, CacheItem.CacheState.PLAYING);
                                   result = new Boolean(true);
                               } else if (activity.audioService.isPaused()) {
                                   activity.cacheService.setItemState(encodedUrl, CacheItem.CacheState.PAUSED);
                                   result = new Boolean(true);
                               }
                           }
                       }
                   }
               }
               else {
                   // Without a service there is no current item, so only the pin and file checks
                   // run. Items that are neither pinned nor DOWNLOADED are skipped.
                   int trackCount = activity.playlist.size();

                   for (int i = 0; i < trackCount && isCancelled() == false; i++) {
                       AudioItem item = activity.playlist.getItem(i);
                       if (item != null) {
                           String encodedUrl = item.uri;

                           // First, check to make sure the cache is up to date

                           if (activity.cacheService.isDownloaded(encodedUrl)) {
                               // This item is in the cache
                               CacheItem cacheItem = activity.cacheService.getItem(encodedUrl);

                               if (cacheItem.downloaded) {
                                   // This item is set to be pinned in the cache
                                   boolean isCached = false;
                                   if (keepCached && activity.cacheService != null)
                                       if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                           File file = new File(activity.cacheService.getCachedPath(cacheItem.fileName));
                                           isCached = file.exists();
                                       }

                                   // Remove the pinned setting if there's no cached file
                                   if (isCached == false) {
                                       activity.cacheService.setItemCompleted(encodedUrl, false);
                                       result = new Boolean(true);
                                   }
                               } else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                   continue;
                               else {
                                   // This item is in the cache, but isn't pinned
                                   boolean isCached = false;

                                   if (keepCached && activity.cacheService != null)
                                       if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                           File file = new File(activity.cacheService.getCachedPath(cacheItem.fileName));
                                           isCached = file.exists();
                                       }

                                   // If there's a cache file, pin it
                                   if (isCached)
                                       activity.cacheService.setItemCompleted(encodedUrl, true);
                                       // If there's no cache file, mark it as NONE
                                   else
                                       activity.cacheService.setItemState(encodedUrl, CacheItem.CacheState.NONE);
                                   result = new Boolean(true);
                               }

                           }
                       }
                   }
               }
           }
           return result;
       }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground only ever returns a Boolean, so the cast holds.
            Boolean changed = (Boolean)result;

            // Redraws only when the pass was not cancelled, something changed and the list view
            // still exists.
            if (isCancelled() == false && changed && activity.recyclerView != null) {
                // Update the list
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Posted when the progress dialog is prepared with no item. It closes progress dialog 3 and
     * reports that nothing came back.
     */
    final class ClearPost implements Runnable {
        @Override
        public void run() {
            removeDialog(3);
            showToast("No data was received");
        }
    }

    /**
     * Posted when an asset cannot be opened. It closes progress dialog 3 and names the item's
     * title in the toast.
     */
    final class ErrorPost implements Runnable {
        private final AudioItem item;

        ErrorPost(Radio249437 activity, AudioItem audioItem) {
            this.item = audioItem;
        }

        @Override
        public void run() {
            removeDialog(3);
            showToast("Could not open \"" + item.title + "\"");
        }
    }

    /**
     * Entry point once a stream's status has arrived, or the fetch was skipped. The pending fetch
     * is cleared at once. The dialog work is posted: close progress dialog 3, fill the fields,
     * start at the top, mark the info dialog as showing, then show dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null)
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
    }

    // Steps Radio249437TrackInfoCallback and Radio249437ShowTrackInfoRunnable take around filling the
    // fields: the finished fetch is dropped, the scroll starts at the top, and dialog 2 is made afresh so
    // onCreateDialog and onPrepareDialog show the new fields.
    void resetTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    void refreshTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoView() {
        removeDialog(2);
    }

    /**
     * Fills the dialog fields for a live stream. With no status (null or the shared empty
     * instance) only the item title is shown. Otherwise the current song goes below the title
     * after a blank line, and the status block lists online state, listeners, peak, maximum and
     * bitrate, one per line. Artist, album and year are always blanked.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;

        if (info == null || info == ShoutcastInfo.empty()) {
            trackInfoTitle = item.title;
            shoutcast = "";
        } else {
            // Line separator of the platform. A title "Radio" with song "Hit" becomes "Radio", a
            // blank line, then "Hit".
            String LS = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
                trackInfoTitle = item.title + LS + LS + info.getSongTitle();
            else
                trackInfoTitle = item.title;

            StringBuilder sb = new StringBuilder();
            // Any non-zero status counts as online.
            String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            sb.append(status).append(LS);

            int currentListeners = info.currentListeners;
            int listenerPeak = info.peakListeners;
            int maxListeners = info.maxListeners;
            int averageListenDuration = info.uniqueListeners;

            // This format string takes two arguments: current listeners and unique
            // listeners.
            String s = getString(R.string.metadata_current_listeners, currentListeners, averageListenDuration);
            sb.append(s).append(LS);

            s = getString(R.string.metadata_peak_listeners, listenerPeak);
            sb.append(s).append(LS);

            s = getString(R.string.metadata_max_listeners, maxListeners);
            sb.append(s).append(LS);

            int bitrate = info.bitrate;
            s = getString(R.string.metadata_bitrate, bitrate);
            sb.append(s);

            shoutcast = sb.toString();
        }

        // Empty status text makes onPrepareDialog hide the status heading, divider and text.
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Each tick flips the time view's visibility; Blinker sets the timing. It starts when this
     * list pauses. Play, stop and preparing stop it and force the view visible again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeView != null) {
                if (blinkOn)
                    timeView.setVisibility(View.VISIBLE);
                else
                    timeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service position once a second and reschedules itself only while isPlaying is
     * true, so the loop ends by itself on pause or stop. A position of -1 shows 0:00. Without a
     * seek bar the poll is posted on timeView instead.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    int position = audioService.getPosition();
                    if (position != -1)
                        setTimeText(TimeFormat.format(position));
                    else
                        setTimeText("0:00");

                    if (audioService.isPlaying())
                        timeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio249437_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * This builds the text used when sharing a row. For example, title "Song", artist "A", no
     * album and year "1999" give "Song (A, 1999)". For a stream, " " plus its URL follows. With no
     * title, the URL alone is used, and with neither the string is empty. Any other result is
     * wrapped in listening_to.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            StringBuilder builder = new StringBuilder();
            builder.append(item.title);

            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            // Only the parts that are present appear, joined by a comma and a space. For example,
            // album "Hits" and year "2001" with no artist give "(Hits, 2001)".
            if (hasArtist || hasAlbum || hasYear) {
                builder.append(" (");
                if (hasArtist) {
                    builder.append(artist);
                    if (hasAlbum) {
                        builder.append(", ");
                        builder.append(album);
                        if (hasYear) {
                            builder.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        builder.append(", ").append(year);
                    }
                } else if (hasAlbum) {
                    builder.append(album);
                    if (hasYear) {
                        builder.append(", ").append(year);
                    }
                } else if (hasYear) {
                    builder.append(year);
                }
                builder.append(")");
            }

            // Remote items add their uri after a space, so the shared text points at the stream.
            if (item.isRemote())
                builder.append(" ").append(item.uri);

            result = builder.toString();
        } else if (item != null && item.uri != null && item.uri.length() > 0)
            result = item.uri;
        // An empty result stays empty rather than becoming an empty listening_to text, which lets
        // callers fall back to the station name.
        return (result.length() > 0) ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays, expand it and save
     * it to Radio249437_playlist.json. The builder passed to setLastPlaylist supplies the key,
     * order, repeat mode and owner. The manager answers with PLAYLIST_EXPANDED or ERROR, and both
     * stop the spinner started here.
     */
    private void loadDefaultPlaylist() {
        Intent intent = new Intent("id.pritafen.dangdutkoplooffline.Radio249437.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio249437_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        // This is the playlist ID
        builder.key = "Radio249437/radio_playlist_888270_677140_249437";

        builder.source = Playlist.PlaylistSource.AUTOMATIC;

        // Remember the current playback order
        builder.order = getShuffleMode();

        // Remember our repeat mode
        builder.repeatMode = Playlist.RepeatMode.OFF;

        // Store our activity name
        builder.ownerClassName = getClass().getName();
        // The template is stored before the expand request is sent.
        Radio249437_PlaylistManager.setLastPlaylist(builder.build());

        // Fill in the other parameters and start the command
        intent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILES_RES_ID", R.array.Radio249437_track_files);
        intent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio249437_track_titles);
        intent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio249437_track_descriptions);
        intent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio249437_track_types);
        intent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME", "Radio249437_playlist.json");
        // Asks the manager to write the expanded list to the file named above.
        intent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Spins now, or records the request if the menu item does not exist yet.
        startRefreshSpin();
    }

    /**
     * Metadata callback for tracks that are not live. Success copies the item's own title, artist,
     * album, year and description into the dialog fields and shows dialog 2 from the top. An error
     * clears the pending fetch, closes progress dialog 3 and shows a toast. Both post to
     * uiHandler, so the dialog work runs on the UI thread.
     */
    final class FileCallback implements InfoCallback {

        private AudioItem item;
        private Radio249437 activity;

        FileCallback(Radio249437 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Cancel clears the pending fetch directly and leaves the dialogs alone.
         */
        public void onCancel() {
            activity.trackInfoTask = null;
            activity.trackInfoItem = null;
        }

        public void onError(String result, int code) {
            if (activity.uiHandler != null)
                activity.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        activity.trackInfoItem = null;
                        activity.trackInfoTask = null;
                        activity.removeDialog(3);
                        activity.showToast("Could not open \"" + item.title + "\"");
                    }
                });
        }

        public void onTrackInfo(TrackInfo result) {
            if (activity.uiHandler != null)
                activity.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        activity.removeDialog(3);

                        activity.trackInfoArtist = item.artist;
                        activity.trackInfoAlbum = item.album;
                        activity.trackInfoTitle = item.title;
                        activity.trackInfoYear = item.year;
                        activity.trackInfoShoutcast = "";
                        activity.trackInfoDescription = item.description;
                        activity.trackInfoScrollY = 0;

                        activity.showingTrackInfo = true;
                        activity.showDialog(2);

                        activity.trackInfoItem = null;
                        activity.trackInfoTask = null;
                    }
                });
        }
    }

    /**
     * Status callback for live streams. An error records the uri in lastBadHtml, so the next
     * request for the same stream skips the fetch, then posts a toast. Real status clears that
     * mark and goes to showTrackInfo.
     */
    final class LiveCallback implements LiveMetadataTask.Callback {

        private AudioItem item;
        private Radio249437 activity;

        LiveCallback(Radio249437 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        public void onCancel() {
            activity.trackInfoTask = null;
            activity.trackInfoItem = null;
        }

        public void onError(String result, int code) {
            activity.lastBadHtml = item.uri;

            if (activity.uiHandler != null)
                activity.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        activity.removeDialog(3);
                        activity.showToast("Could not load status for \"" + item.title + "\"");
                        activity.trackInfoTask = null;
                        activity.trackInfoItem = null;
                    }
                });
        }

        public void onShoutcastInfo(ShoutcastInfo result) {
            // The empty instance leaves lastBadHtml unchanged, so an empty answer keeps an earlier
            // failure mark.
            if (result != ShoutcastInfo.empty()) activity.lastBadHtml = null;
            activity.showTrackInfo(item, (ShoutcastInfo) result);
        }
    }

    /**
     * Turns player broadcasts into changes to the controls, title and rows. Every broadcast is
     * ignored unless the service holds this screen's list, so another list's events never touch
     * these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("id.pritafen.dangdutkoplooffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.STATE");
                intent.getIntExtra("id.pritafen.dangdutkoplooffline.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws if the extra is missing or is not a PlayerState name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

                switch (state) {
                    // Playing: sync the title, time and poll, show pause, and end any blinking
                    // with the time visible.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    // Stopped: reset the seek bar and time, show play, and end blinking. The title
                    // is blanked unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        Radio249437.this.setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && (statusText.equals(getString(R.string.no_track)) == false))
                            Radio249437.this.setTitleText("");
                        break;
                    // Preparing: show the now-playing text at once, and show pause, because
                    // updatePlayPauseButtons(true) hides play while this list is current.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            Radio249437.this.setTitleText(title);
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        Radio249437.this.setTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Any state change redraws every row so the playing icon follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            } else if ("id.pritafen.dangdutkoplooffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("id.pritafen.dangdutkoplooffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    Radio249437.this.setTimeText(TimeFormat.format(position));
                } else {
                    int position = intent.getIntExtra("id.pritafen.dangdutkoplooffline.extra.SEEK_POSITION", 0);
                    Radio249437.this.setTimeText(TimeFormat.format(position));
                }
                return;
            } else if ("id.pritafen.dangdutkoplooffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Otherwise, when the service is stopped and the
                // title is not already no_track, the text is blanked, so a stopped player keeps an
                // empty title.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null && (statusText.equals(getString(R.string.no_track)) == false))
                    text = "";
                Radio249437.this.setTitleText(text);
                return;
            } else if ("id.pritafen.dangdutkoplooffline.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            } else if ("id.pritafen.dangdutkoplooffline.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("id.pritafen.dangdutkoplooffline.extra.ERROR_MESSAGE");
                if (errorMsg != null)
                    Radio249437.this.setTitleText(errorMsg);
            }
        }
    }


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
     * Handles playlist manager results. LOADED and EXPANDED both adopt the manager's last
     * playlist, with repeat OFF and the stored shuffle order, give it to the service and refresh
     * the rows. LOADED also saves it and syncs the controls; EXPANDED stops the spinner.
     * NOT_LOADED falls back to expanding the default list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("id.pritafen.dangdutkoplooffline.Radio249437.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isSameList;
                {
                    Playlist servicePlaylist = null;
                    // Computed before the new list is adopted: true when the service has no list
                    // or holds an equal one. It can only be true while audioService is non-null,
                    // which keeps the service calls below from failing.
                    if (audioService != null && ((servicePlaylist = audioService.getPlaylist()) == null || servicePlaylist.matches(playlist)))
                        isSameList = true;
                    else
                        isSameList = false;
                }
                // Repeat is set to OFF on every load rather than read from REPEAT_MODE.
                Playlist.RepeatMode loopMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();
                Playlist pl = Radio249437_PlaylistManager.getLastPlaylist();

                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = loopMode;
                    playlist.order = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    // Only the LOADED path writes the adopted list back through savePlaylist.
                    savePlaylist();

                    if (isSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // A list that loads while paused in the service makes the time display blink.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
                        blinker.start();
                }
                return;

            } else if ("id.pritafen.dangdutkoplooffline.Radio249437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved, or too old to use, so the list is rebuilt from resources.
                loadDefaultPlaylist();
                return;

            } else if ("id.pritafen.dangdutkoplooffline.Radio249437.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSameList;
                {
                    Playlist servicePlaylist = null;
                    if (audioService != null && ((servicePlaylist = audioService.getPlaylist()) == null || servicePlaylist.matches(playlist)))
                        isSameList = true;
                    else
                        isSameList = false;
                }
                Playlist.RepeatMode loopMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();
                Playlist pl = Radio249437_PlaylistManager.getLastPlaylist();

                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = loopMode;
                    playlist.order = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (isSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshSpin();
                return;
            } else if ("id.pritafen.dangdutkoplooffline.Radio249437.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // We don't need to do anything for this action
                return;
            } else if ("id.pritafen.dangdutkoplooffline.Radio249437.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus, and valueOf throws on an unknown name.
                // Load and save failures are ignored; an expand failure only stops the spinner.
                String error = intent.getStringExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.STATUS");
                if (error != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            // Could not save or load playlist - do nothing
                            return;
                        case ERROR_EXPANDING:
                            // Could not expand playlist
                            stopRefreshSpin();
                            return;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new list, nothing happens.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service is not already holding this screen's current instance, the new
                // list must match the service's list; a different list returns early and leaves
                // the service as it was.
                if (!servicePlaylist.isSameAs((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;
                    // The service's index is kept if its item is still the service's current item.
                    // Otherwise that item is looked up in the new list, first with indexOf and
                    // then by uri. For example, service index -1 with a current item at position 2
                    // of the new list gives 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        } else
                            index = -1;
                    }
                    // An index the new list cannot use leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Whenever the service had a list, the new list takes over the service's player
                // state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Storage step of setting a sound, reached after write-settings access. When storage write is
     * granted, setRingtoneOrSound runs at once, with type 1, 2 or 4 for requests 1, 2 or 3, and
     * the stored request is cleared. Otherwise permission is requested with the request type as
     * the code, after an explanation dialog when the platform says one is due, and
     * onRequestPermissionsResult finishes the job.
     */
    private void saveAudioWithPermission(int requestType, int itemIndex) {
        permissionRequestCode = requestType;
        permissionItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Radio249437.this.showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio249437.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    default:
                                        // Any button other than OK drops the stored request.
                                        permissionRequestCode = -1;
                                        permissionItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Backing out of the dialog also drops it.
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                            }
                        });
            } else {
                // requestPermissions call will be handled onRequestPermissionResult
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Request 3 (alarm) maps to sound type 4, matching the alarm case in
            // getRingtoneTypeName.
            switch (requestType) {
                case 1:
                    setRingtoneOrSound(itemIndex, 1);
                    break;
                case 2:
                    setRingtoneOrSound(itemIndex, 2);
                    break;
                case 3:
                    setRingtoneOrSound(itemIndex, 4);
                    break;
            }
            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    /**
     * Builds a row's menu. The group id picks the action in onContextItemSelected, and the item id
     * carries the row index. Track info is offered only when the row has an item, and ringtone
     * also needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            String title;
            if (item != null) {
                title = item.title;
                contextMenu.setHeaderTitle(title);
                contextMenu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneAllowed && hasPhoneService())
                contextMenu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                contextMenu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                contextMenu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                contextMenu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index set in onCreateItemContextMenu; -1 leaves the item to the
        // base class.
        int itemIndex = item.getItemId();

        if (itemIndex == -1)
            return super.onContextItemSelected(item);
        else {
            int groupId = item.getGroupId();
            switch (groupId) {

                // Track info: store the item and open progress dialog 3. onPrepareDialog then
                // starts the fetch for it.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Builds a pending PLAY intent for this row and hands it to the cache download, so
                // playback can start when the file is ready. Each PendingIntent gets a fresh
                // IdGenerator request code, so the platform keeps them apart instead of reusing an
                // earlier one.
                case 11:
                    // download the track to the cache and play it when ready
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isCacheable() && audioItem.type.isLiveStream() == false) {
                            int requestCode = IdGenerator.next();
                            String title = audioItem.title;
                            Intent playIntent = new Intent("id.pritafen.dangdutkoplooffline.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.TRACK_INDEX", itemIndex);
                            playIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.PLAYER_TYPE", 3);
                            if (playlist != null)
                                playIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.PLAYLIST_ID", playlist.id);
                            playIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio249437_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.TITLE", title);
                            Intent loadIntent = Radio249437_PlaylistManager.createLoadIntent(this, "Radio249437_playlist.json");
                            playIntent.putExtra("id.pritafen.dangdutkoplooffline.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // start intent carries the same uri and autoplay intent.
                                if (cacheService != null)
                                    cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                                else {
                                    Intent intent = new Intent("id.pritafen.dangdutkoplooffline.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("id.pritafen.dangdutkoplooffline.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("id.pritafen.dangdutkoplooffline.extra.AUTOPLAY", true);
                                    intent.putExtra("id.pritafen.dangdutkoplooffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else
                                Toast.makeText(Radio249437.this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Both groups simply play the row.
                case 14:
                case 15:
                    playTrackAt(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when this row is the current track of the list the
                // service holds; other rows are ignored.
                case 16:
                    if (audioService != null && playlist != null) {
                        Intent intent = null;
                        boolean handled = false;
                        if ((playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)))
                            handled = true;

                        if (handled) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);

                            intent = new Intent(audioService.getPauseAction(), null,
                                    Radio249437.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        Intent intent = null;
                        boolean handled = false;
                        if ((playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)))
                            handled = true;

                        if (handled) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);

                            intent = new Intent(audioService.getStopAction(), null,
                                    Radio249437.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Rewind: the current track seeks to 0. Another row only has its saved cache
                // progress set to 0, which needs the cache service. The rows redraw when either
                // happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean handled = false;
                        if ((playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)))
                            handled = true;

                        if (handled) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);

                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.updateProgress(playlist.getUri(itemIndex), 0);
                        }
                        else if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(itemIndex), 0);
                            handled = true;
                        }

                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Download without autoplay. Live streams and items that cannot be cached are
                // skipped.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                            if (audioItem.isCacheable() && audioItem.type.isLiveStream() == false)
                                if (cacheService != null)
                                    cacheService.downloadItem(audioItem.uri);
                                else {
                                    Intent intent = new Intent("id.pritafen.dangdutkoplooffline.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("id.pritafen.dangdutkoplooffline.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("id.pritafen.dangdutkoplooffline.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                    }
                    break;

                // Cancelling a download needs the bound cache service.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.uri);
                    }
                    break;

                // Delete runs directly when the cache service is bound; otherwise it is sent as a
                // DELETE start intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                            if (cacheService != null)
                                cacheService.deleteCachedFile(audioItem.uri);
                            else {
                                Intent intent = new Intent("id.pritafen.dangdutkoplooffline.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("id.pritafen.dangdutkoplooffline.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                    }
                    break;

                // Sound actions first need write-settings access, and on API 23 and later that can
                // require the system screen. requestWriteSettingsPermission stores the type and
                // row until the screen returns in onActivityResult.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings())
                            saveAudioWithPermission(1, itemIndex);
                        else
                            requestWriteSettingsPermission(1, itemIndex);
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings())
                            saveAudioWithPermission(2, itemIndex);
                        else
                            requestWriteSettingsPermission(2, itemIndex);
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings())
                            saveAudioWithPermission(3, itemIndex);
                        else
                            requestWriteSettingsPermission(3, itemIndex);
                    }
                    break;

                // Shares describeItem's text, or listening_to with the station name when that text
                // is empty. Without a playlist or item only a toast is shown.
                case 4:
                    if (shareAllowed) {
                        Intent sharingIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);

                            if (audioItem != null) {
                                String text = describeItem(audioItem);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, DisplayUtils.getStationName(Radio249437.this, stationId));
                                }

                                sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

                            } else {
                                Toast.makeText(Radio249437.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(Radio249437.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sharingIntent != null)
                            startActivity(sharingIntent);
                    }
                    break;

                default:
                    // Unknown groups go to the base class, whose answer is returned.
                    return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Stores the request, explains it, then opens the system write-settings screen for this app
     * with request code 50. onActivityResult continues with the stored type and row if access was
     * granted. Declining or cancelling clears the stored request.
     */
    private void requestWriteSettingsPermission(int requestType, int itemIndex) {
        permissionRequestCode = requestType;
        permissionItemIndex = itemIndex;

        Radio249437.this.showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:id.pritafen.dangdutkoplooffline"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                });
    }

    /**
     * Null or empty messages are ignored. The single Toast is created on first use and then only
     * has its text replaced.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Before API 23, write-settings access needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return android.provider.Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Dispatches the control bar buttons, plus the shuffle and repeat indicators.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {

                // Play first gives the service this screen's list, so the play action starts from
                // this list's current index even if the service was on another list. With no
                // playlist, index 0 is sent.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Radio249437.this, audioService.getClass());

                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("id.pritafen.dangdutkoplooffline.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("id.pritafen.dangdutkoplooffline.extra.PLAYER_TYPE", 3);
                    startService(intent);

                String name = Radio249437.this.getEventName();
                String title = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.prev) {
                // While the service holds this list, prev and next go through the service.
                // Otherwise only the list's current index moves and the rows redraw, without
                // starting playback.
                if (isPlayingThisPlaylist() == true)
                    startService(new Intent(audioService.getPrevAction(), null,
                            Radio249437.this, audioService.getClass()));
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Radio249437.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.pause) {

                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null,
                            Radio249437.this, audioService.getClass()));

            } else if (id == R.id.stop) {

                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null,
                            Radio249437.this, audioService.getClass()));

            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist() == true)
                    startService(new Intent(audioService.getNextAction(), null,
                            Radio249437.this, audioService.getClass()));
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Radio249437.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {

                // toggle shuffle mode
                if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL)
                    setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

            } else if (id == R.id.indicator_repeat) {

                // Cycles the stored REPEAT_MODE from OFF to ONE_TRACK to ALL_TRACKS and back to
                // OFF. For example, a stored ONE_TRACK becomes ALL_TRACKS with the
                // repeating_all_songs toast. A missing preference starts from OFF.
                String message = null;
                Playlist.RepeatMode loopMode = Playlist.RepeatMode.OFF;
                SharedPreferences prefs = getPrefs();
                if (prefs != null)
                    loopMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", loopMode.name()));
                switch (loopMode) {
                    case OFF:
                        loopMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        loopMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        loopMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        break;
                }
                if (message != null)
                    setRepeatMode(loopMode, message);
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrackAt(position);

            String name = Radio249437.this.getEventName();
            String title = Radio249437.this.getActivityTitleForAnalytics();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When shareVisible is set, share is pinned to the action bar with its icon; otherwise it
        // is removed.
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // Refresh stays only when the list can be expanded. A spin requested before the menu
        // existed starts now that the item is known.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshSpin();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;

        switch (item.getItemId()) {
            case R.id.share:
                String description = "";
                String text;

                // Prefers the service's current track: its now-playing text, unless it is the
                // no_track placeholder, plus the uri for remote items. Without a service track,
                // the list's current row is described instead.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlayingTitle = audioService.getNowPlayingText();

                    if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 &&
                            nowPlayingTitle.equals(getString(R.string.no_track)) == false)
                        description = getString(R.string.listening_to, nowPlayingTitle);

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (description.length() > 0)
                            description += " ";
                        description += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                    description = describeItem(playlist.getCurrentItem());

                // Empty text falls back to the station name, so something is always shared.
                if (description.length() == 0) {
                    text = getString(R.string.listening_to, DisplayUtils.getStationName(Radio249437.this, stationId));
                } else
                    text = description;

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);

                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            Radio249437.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Saves the scroll position and state before rebuilding, so refreshAdapter can scroll
            // back to the stored row afterwards.
            case R.id.refresh:
                savePlaybackState();
                loadDefaultPlaylist();
                Radio249437.this.getEventName();
                Radio249437.this.getActivityTitleForAnalytics();
                handled = true;
                break;

            // handled stays false for both shuffle items, so the base class also receives them.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;

            // The repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                int message = R.string.no_current_track;
                Toast.makeText(Radio249437.this, message, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        // Unhandled items go to the base class, and its answer is returned.
        if (handled == false) {
            if (super.onOptionsItemSelected(item) == true)
                return true;
            else
                return false;
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps sound types 1, 2 and 4 to display names. Any other value throws; the callers here pass
     * only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case 2:
                nameId = R.string.notification_sound;
                break;
            case 4:
                nameId = R.string.alarm_sound;
                break;
            case 1:
                nameId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    /**
     * Lowercases the type tag and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        StringBuilder builder = new StringBuilder();
        String tag = "Radio".toLowerCase();
        builder.append(tag);
        builder.append('_');
        builder.append("event");
        return builder.toString();
    }

    /**
     * Checks in order: storage mounted, playlist present, row valid, not a live stream, and a
     * phone radio for ringtones only. It then starts SetRingtoneService with the item, the audio
     * folder and the type. Each failed check shows its own toast instead.
     */
    private void setRingtoneOrSound(int trackIndex, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex))
                    audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(Radio249437.this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds skip the phone check; a ringtone on a device
                    // with no phone radio is refused.
                    if (hasPhoneService() || ringtoneType != 1) {
                        Intent intent = new Intent(Radio249437.this, SetRingtoneService.class);
                        intent.putExtra("id.pritafen.dangdutkoplooffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("id.pritafen.dangdutkoplooffline.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("id.pritafen.dangdutkoplooffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(Radio249437.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(Radio249437.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio249437.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Request 50 returns from the write-settings screen. The outcome depends on canWriteSettings,
     * not on the result code. If access is now granted, the stored request continues at the
     * storage step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent intent) {
        if (request == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionItemIndex != -1) {
                    saveAudioWithPermission(permissionRequestCode, permissionItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }
        super.onActivityResult(request, result, intent);
    }

    /**
     * Asks the manager to load the saved Radio249437_playlist.json with the given age limit. The
     * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts a fresh expand.
     */
    private void loadPlaylist(long maxAgeMilliSeconds) {
        Intent intent = new Intent("id.pritafen.dangdutkoplooffline.Radio249437.PlaylistManager.action.LOAD", null,
                this, Radio249437_PlaylistManager.class);
        intent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME", "Radio249437_playlist.json");
        intent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds);
        startService(intent);
    }

    /**
     * Sets up the control bar, buttons and list, restores saved dialog and menu state, and decides
     * whether this start auto-plays. It then gets the playlist: directly from resources, or
     * through the manager unless the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(Radio249437.this);

        setToolbarTitle(R.string.Radio249437_activity_title);

        // Lookup and store our control views
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        // The stub becomes the radio control bar; if inflation returns no view, the stub is
        // hidden.
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own id.
            controls.setInflatedId(-1);
            View view = controls.inflate();
            if (view == null)
                controls.setVisibility(View.GONE);
        }

        // Buttons are looked up only when not already cached.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows never change the list's own size, which lets RecyclerView skip relayouts on adapter
        // changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1)
            stationId = DisplayUtils.getStationId(Radio249437.this);

        // Set when recreation restores a visible info dialog or a pending fetch. It then
        // suppresses the usual age limit on the playlist load.
        boolean skipAutoPlay = false;

        // Restore our saved state?
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            skipAutoPlay = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                skipAutoPlay = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTitleText(statusText);

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // see if we came from a notification
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // make it the default for autoPlay
        if (savedInstanceState == null && fromNotification == false)
            autoPlayOnStart = true;

        // While the manager is loading or expanding, no new request is sent and its pending
        // broadcast delivers the list. On a fresh start only the flags are set, and the spinner
        // starts if an expand is running.
        if (Radio249437_PlaylistManager.isLoadingOrExpanding(Radio249437.this) == false) {
            playlistExpandable = Playlist.isExpandable(Radio249437.this, R.array.Radio249437_track_types, R.array.Radio249437_track_files);

            // Try to load the playlist - it may already be expanded.
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is one day. A normal start loads a saved list up to one day old;
                // with the info dialog up or a fetch pending, the limit passed is 0.
                long maxAgeMilliSeconds = (showingTrackInfo == false && skipAutoPlay == false ? 86400000L : 0L);
                loadPlaylist(maxAgeMilliSeconds);
            } else {
                // Lists that need no expansion are built straight from the resource arrays, with
                // no manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This is the playlist ID
                builder.key = "Radio249437/radio_playlist_888270_677140_249437";

                // Fill in the other parameters
                builder = builder.addTracks(this, R.array.Radio249437_track_files, R.array.Radio249437_track_titles, R.array.Radio249437_track_descriptions, R.array.Radio249437_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;

                // Remember the current playback order
                builder.order = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;

                // Store our activity name
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(Radio249437.this, R.array.Radio249437_track_types, R.array.Radio249437_track_files);
            if (Radio249437_PlaylistManager.isExpanding(Radio249437.this) == true) {
                // expanding already in progress
                startRefreshSpin();
            }
        }

        // Set the hardware buttons to control the music streams
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));

        // save the current display rotation
        Display display = ((WindowManager) getSystemService(Radio249437.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyToolbarTheme for the theme's primary color.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the scroll row, player state and current index on every pause, so a later
        // refreshAdapter can scroll back.
        savePlaybackState();

        configRetained = false;
    }

    /**
     * Undoes onStart: it unbinds the service and unregisters the three receivers, so onStart can
     * do all of it again. An expandable list is saved first unless the manager is already saving
     * or expanding.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio249437_PlaylistManager.isSavingOrExpanding(Radio249437.this))
            savePlaylist();

        // cancel synchronizing state
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the playback service
        if (serviceBound == true || serviceBinding == true) {
            // Detach our existing or pending connection.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister our audio service receiver
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister our ringtone service receiver
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister our playlist manager receiver
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped and looked up again on next use.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpin();
    }

    /**
     * When the screen comes back, an expandable list is refreshed according to the manager's
     * stored status. EXPANDED rebuilds from resources, SAVED reloads the file if it is at most one
     * day old, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Refresh playlist if necessary
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Radio249437_PlaylistManager.readStatus(Radio249437.this);
            if (status == PlaylistStatus.EXPANDED)
                // Reload the default track list
                loadDefaultPlaylist();
            else if (status == PlaylistStatus.SAVED)
                // Load the playlist, for up to 24 hours old
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves everything onCreate restores, under the same key strings, which must stay identical in
     * both places.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // last stored value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfo = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfo != null) {
                // save scroll position
                int scrollY = trackInfo.getScrollY();
                trackInfoScrollY = scrollY;
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the text in the status bar
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Set when the platform asks to retain an instance across a configuration change, and cleared
     * on each pause.
     */
    private boolean configRetained = false;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the service unless a bind is done or pending, and registers each receiver that is not
     * already registered. It then syncs the controls with whatever state a still-held service
     * reports.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(Radio249437.this);

        if (serviceBound == false && serviceBinding == false) {
            serviceBinding = true;

            Intent intent = new Intent("id.pritafen.dangdutkoplooffline.audio.action.START", null,
                    Radio249437.this, AudioService.class);
            intent.putExtra("id.pritafen.dangdutkoplooffline.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Hook up to audio status messages
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("id.pritafen.dangdutkoplooffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("id.pritafen.dangdutkoplooffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("id.pritafen.dangdutkoplooffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("id.pritafen.dangdutkoplooffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("id.pritafen.dangdutkoplooffline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        // Hook up to ringtone status messages
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("id.pritafen.dangdutkoplooffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("id.pritafen.dangdutkoplooffline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        // Hook up to playlist status messages
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("id.pritafen.dangdutkoplooffline.Radio249437.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("id.pritafen.dangdutkoplooffline.Radio249437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("id.pritafen.dangdutkoplooffline.Radio249437.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("id.pritafen.dangdutkoplooffline.Radio249437.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("id.pritafen.dangdutkoplooffline.Radio249437.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        // A running info fetch is cancelled, and the service reference dropped, before the base
        // class tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        // A time display still blinking for a paused track stops with the screen.
        blinker.stop();

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
    }

    /**
     * Creates the adapter on the first call; later calls only swap in the playlist. It then
     * scrolls to the row stored by savePlaybackState (0 if none). With both playlist and service
     * ready, it handles pending auto-play by the same rule as the service connection: a requested
     * track first, else track 0 on first start, and only when the service is stopped or paused on
     * another list.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(Radio249437.this, this, Radio249437.this,
                    playlist, R.layout.audio_list_row_radio249437));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Set the displayed list to match our saved state

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int lastIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(lastIndex);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) { // controlled from elsewhere
                // if we're already playing from this list, do nothing
                // otherwise play from the requested track
                boolean sameList = playlist.matches(audioService.getPlaylist());
                boolean mustPlay = audioService.isStopped() || audioService.isPaused() && !sameList;
                if (mustPlay)
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // When no start-up auto-play is due, the method returns before clearing the flag,
                // which is already false.
                if (!autoPlayOnStart)
                    return;
                // playlist autoPlay (when activity first starts)
                boolean sameList = playlist.matches(audioService.getPlaylist());
                boolean mustPlay = audioService.isStopped() || audioService.isPaused() && !sameList;
                if (mustPlay)
                    playTrackAt(0);
            }
            // Cleared after either branch, so start-up auto-play happens at most once.
            autoPlayOnStart = false;
        }
    }

    /**
     * The stored PLAYLIST_MODE wins, with SEQUENTIAL assumed when nothing is stored. valueOf
     * throws if the stored name is not a PlaylistOrder. The fallbacks below apply only when no
     * preferences object is available.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        Playlist.PlaylistOrder order = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            order = Playlist.PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
        if (order == null) {
            if (playlist != null)
                order = playlist.order;
            else if (audioService != null)
                order = audioService.getPlaylistOrder();
            else
                order = Playlist.PlaylistOrder.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Applies the order to both the screen's and the service's playlist objects, then stores it so
     * getShuffleMode and later loads use it. A null or empty message shows no toast.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder order, String message) {
        if (playlist != null)
            playlist.order = order;
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.order = order;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", order.name());
                e.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The service receives repeat through setRepeatMode, and the screen's list field is set
     * directly. REPEAT_MODE is stored, and the repeat button cycles from that stored value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * True only from a fresh, non-notification onCreate until the first auto-play decision.
     */
    private boolean autoPlayOnStart;
    /**
     * Computed from the track arrays by Playlist.isExpandable and kept across recreation. It
     * decides whether loading and saving go through the playlist manager.
     */
    private boolean playlistExpandable;

    /**
     * A preferences file with a fixed name that holds shuffle and repeat. listIndex instead goes
     * to getPreferences, which is per activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("id.pritafen.dangdutkoplooffline.AudioActivity", Context.MODE_PRIVATE);
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Stores the first fully visible row (0 if none) as listIndex, plus the list's player state
     * name and current index. Nothing is written without a layout manager.
     */
    private void savePlaybackState() {
        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", index);
                    if (playlist != null) {
                        String state = playlist.playerState.name();
                        e.putString("playerState", state);
                        int pos = playlist.getCurrentIndex();
                        e.putInt("currentTrack", pos);
                    }
                    e.commit();
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * True while dialog 2 should be up; the OK button and cancel set it false. Restoring it as
     * true also suppresses auto-play in onCreate.
     */
    boolean showingTrackInfo;

    /**
     * True whenever the service holds a list matching this screen's, whether it is playing, paused
     * or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()))
            return true;
        else
            return false;
    }

    /**
     * refreshSpinning records a spin requested while no refresh item existed; needRefreshAction
     * keeps the refresh item in the menu. Both are kept across recreation.
     */
    private boolean refreshSpinning;
    private boolean needRefreshAction;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.matchesTheme(Radio249437.this, "material");
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means no phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null)
            return true;
        else if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            return true;
        else
            return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 are the sound requests and map to types 1, 2 and 4. Other codes go to
        // the base class.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOrSound(permissionItemIndex, 1);
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOrSound(permissionItemIndex, 2);
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOrSound(permissionItemIndex, 4);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The stored request is cleared in every case, including codes passed to the base class.
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // -1 means no background color. The text color goes to applyToolbarTheme, where -1 again
        // means the theme default.
        if (bgColor != -1) {
            controlsColor = bgColor;
            LinearLayout controls = (LinearLayout) Radio249437.this.findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(controlsColor);
        }
        applyToolbarTheme(textColor);
    }

    private int controlsColor;
    private String statusText;

    /**
     * With -1 and no toolbar theme, toolbarColor keeps its previous value.
     */
    private void applyToolbarTheme(int accentColor) {

        // first, reset to the default tint color
        if (accentColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(Radio249437.this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(Radio249437.this, themeResId));
                toolbarColor = accentColor;
            }
        }
        else
            toolbarColor = accentColor;

        // The tint starts as the toolbar color and becomes the theme's accent when a toolbar theme
        // exists. The play, pause and stop buttons, title and time below are all colored with
        // toolbarColor.
        toolbarTint = toolbarColor;
        int themeResId = ThemeUtils.getThemeResId(Radio249437.this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(Radio249437.this, themeResId), toolbarColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(toolbarColor);

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(toolbarColor);

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null)
            stop.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The view is looked up once and kept; if it is missing, the text is dropped.
     */
    private void setTimeText(String position) {
        if (timeView == null)
            timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setText(position);
    }

    /**
     * Sets the list's current index, gives the service this list and asks it to play that index.
     * The item is read through the adapter, so an index the adapter cannot resolve does nothing.
     * If the service is not bound yet, the same intent is used to bind, and the connection
     * callback syncs the UI.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex); // Set the track index

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Radio249437.this, audioService.getClass());
            intent.putExtra("id.pritafen.dangdutkoplooffline.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // refreshPlaybackUi rewrites the title only while this cached view is null, so
            // clearing it makes the new track's title appear.
            trackTitleView = null;

            if (serviceBound == false) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else
                refreshPlaybackUi();
        }
    }

    private void setTitleText(String title) {
        // statusText keeps the text for recreation and for the no_track checks in the player
        // receiver.
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one click listener, which tells them apart by the button id.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Acts only while the service holds this list. It rewrites the title when the cached title
     * view is null, shows the position or 0:00, starts the one-second poll while playing, and sets
     * play or pause.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTitleText(title);
                }
                int position = audioService.getPosition();
                String text = (position != -1 ? TimeFormat.format(position) : "0:00");
                setTimeText(text);
                if (audioService.isPlaying())
                    if (timeView != null)
                    timeView.postDelayed(progressUpdater, 1000);
            } else {
                String text = "0:00";
                setTimeText(text);
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playVisible) {
        // Pause replaces play only when asked and the service holds this list. For example, a
        // Playing broadcast for this list leaves pause visible and play gone.
        boolean playing = playVisible && isPlayingThisPlaylist();
        if (playButton == null)
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if (pauseButton == null)
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * With the menu item present, it becomes a spinner and the pending flag is cleared. Otherwise
     * refreshSpinning stores the request for onCreateOptionsMenu to carry out.
     */
    private void startRefreshSpin() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
            refreshSpinning = false;
        } else
            refreshSpinning = true;
    }

    /**
     * Also clears a stored request, so a menu built later will not spin.
     */
    private void stopRefreshSpin() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshSpinning = false;
    }

    /**
     * Hands the current list to the manager as its last playlist, then asks it to write
     * Radio249437_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("id.pritafen.dangdutkoplooffline.Radio249437.PlaylistManager.action.SAVE", null,
                this, Radio249437_PlaylistManager.class);
        intent.putExtra("id.pritafen.dangdutkoplooffline.PlaylistManager.extra.FILENAME", "Radio249437_playlist.json");
        Radio249437_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Dialog 2 is the info dialog, built around a freshly inflated view kept in trackInfoView; OK
     * or cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog. Cancelling
     * it stops a running fetch and removes the dialog, so the next showing goes through
     * onCreateDialog again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(Radio249437.this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(Radio249437.this)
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
                        }).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = progress;
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * True for a non-null uri that differs from the last failed one; null is never new.
     */
    private boolean isNewHtml(String html) {
        if (html != null && html.equals(lastBadHtml) == false)
            return true;
        else
            return false;
    }

    /**
     * For dialog 2, each field's heading, divider and text show only when the field is non-empty,
     * and a missing title shows track_has_no_title. For dialog 3, preparing the dialog is what
     * starts the fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // A prepare after the dialog was closed, or before its view exists, changes
                // nothing.
                if (!showingTrackInfo || trackInfoView == null) break;
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = trackInfoTitle;
                    if (title == null || title.length() == 0)
                        title = getString(R.string.track_has_no_title);
                    textView.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posted so the scroll runs after the new text is laid out; scrolling
                            // earlier might have no effect.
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
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                break;

            case 3:
                // No item means nothing to fetch, so ClearPost closes the progress dialog with a
                // toast.
                if (trackInfoItem == null) {
                    if (uiHandler != null)
                        uiHandler.post(new ClearPost());
                } else if (trackInfoItem.type.isLiveStream()) {
                    // getting shoutcast data
                    if (isNewHtml(trackInfoItem.uri)) {
                        AudioItem audioItem = trackInfoItem;

                        trackInfoItem = audioItem;
                        LiveMetadataTask.Callback slcb = new LiveCallback(this, audioItem);
                        LiveMetadataTask lmtsk = new LiveMetadataTask(slcb);
                        trackInfoTask = lmtsk;
                        lmtsk.execute(new String[]{audioItem.uri});
                    } else
                        showTrackInfo(trackInfoItem, ShoutcastInfo.empty());
                } else {
                    // getting track metadata
                    AudioItem audioItem = trackInfoItem;

                    trackInfoItem = audioItem;
                    InfoCallback tlcb = new Radio249437TrackInfoCallback(this, audioItem);

                    // Asset items are opened through the AssetManager under the playlist's audio
                    // folder. For example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
                    // Other items are read by uri.
                    if (audioItem.isAsset()) {
                        AssetMetadataTask atsk = new AssetMetadataTask(tlcb);
                        trackInfoTask = atsk;

                        try {
                            String title = audioItem.uri;
                            String audioFolder = playlist.audioFolder;
                            if (audioFolder != null && !"".equals(audioFolder))
                                title = audioFolder + "/" + title;
                            AssetFileDescriptor afd = getAssets().openFd(title);
                            atsk.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null)
                                uiHandler.post(new ErrorPost(Radio249437.this, audioItem));
                        }
                    } else {
                        FileMetadataTask ftsk = new FileMetadataTask(tlcb);
                        trackInfoTask = ftsk;
                        ftsk.execute(new String[]{audioItem.uri});
                    }
                }
                break;
        }
    }
}
