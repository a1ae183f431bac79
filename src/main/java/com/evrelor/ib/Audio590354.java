/*
 * Runs an audio playlist screen that shows tracks in a RecyclerView, plays them through a bound
 * AudioService and caches them through a bound AudioCacheService. onStart binds both services and
 * registers local broadcast receivers, and onStop undoes that after saving an expandable playlist.
 * Playback changes come back from the service as broadcasts that drive the play/pause buttons,
 * seek bar, times and title. Playlists loaded or expanded by the playlist manager service arrive
 * by broadcast and are handed to the player through adoptPlaylist. A per-track context menu sets
 * system sounds after permission checks, shares tracks and manages downloads, and a track info
 * dialog is filled by background metadata tasks and rebuilt from saved instance state.
 */
package com.evrelor.ib;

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
 * Implements the click listener for the player buttons and both PlaylistAdapter callbacks, which
 * lets refreshList pass this activity for three of the adapter's constructor arguments.
 */
public class Audio590354 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

  // Passed to SiteInfo.getName() when there is nothing else to share
  int siteNameId = -1;
  // Dialog ids
  final static int DIALOG_TRACK_INFO = 2;
  /**
   * DIALOG_PROGRESS is the indeterminate dialog shown while track metadata is fetched.
   * onPrepareDialog, not onCreateDialog, starts the fetch, so each showDialog call with
   * pendingTrack set begins a new request.
   */
  final static int DIALOG_PROGRESS = 3;
  // Request code used when asking for the permission to write system settings
  private final static int RC_APP_SETTINGS = 50;
  // Context menu groups
  private final static int CONTEXT_MENU_ITEM_SET_RINGTONE = 1;
  /**
   * These values serve as menu group ids in onCreateTrackContextMenu, with the track position as
   * the item id, so onContextItemSelected reads the action from getGroupId and the track from
   * getItemId. The three sound-setting values also serve as permission request codes, which is how
   * onRequestPermissionsResult knows which sound type to set.
   */
  private final static int CONTEXT_MENU_ITEM_SET_NOTIFICATION_SOUND = 2;
  private final static int CONTEXT_MENU_ITEM_SET_ALARM_SOUND = 3;
  private final static int CONTEXT_MENU_ITEM_SHARE_TRACK = 4;
  private final static int CONTEXT_MENU_ITEM_TRACK_INFO = 6;
  private final static int CONTEXT_MENU_ITEM_CACHE_DOWNLOAD = 11;
  private final static int CONTEXT_MENU_ITEM_CACHE_ENQUEUE = 12;
  private final static int CONTEXT_MENU_ITEM_CACHE_CANCEL = 13;
  private final static int CONTEXT_MENU_ITEM_PLAY = 14;
  private final static int CONTEXT_MENU_ITEM_PLAY_PAUSE = 15;
  private final static int CONTEXT_MENU_ITEM_PAUSE = 16;
  private final static int CONTEXT_MENU_ITEM_STOP = 17;
  private final static int CONTEXT_MENU_ITEM_REWIND = 18;
  private final static int CONTEXT_MENU_ITEM_CACHE_DELETE = 19;
  // Intent extra names
  private final static String AUTO_PLAY_EXTRA = "AutoPlayTrack";
  // Save instance state keys
  private final static String SAVE_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  /**
   * Bundle keys written in onSaveInstanceState and read back in onCreate from the
   * savedInstanceState argument, not in onRestoreInstanceState.
   */
  private final static String SAVE_STATE_LAST_BAD_HTML = "LastBad7Html";
  private final static String SAVE_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
  private final static String SAVE_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
  private final static String SAVE_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private final static String SAVE_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private final static String SAVE_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
  private final static String SAVE_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private final static String SAVE_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private final static String SAVE_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private final static String SAVE_STATE_STATUS_TEXT = "StatusText";
  private final static String SAVE_STATE_START_PROGRESS = "StartProgressWhenActionReady";
  private final static String SAVE_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private final static String SAVE_STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
  /**
   * Name of the shared preferences file read by getPrefs, which holds only the shuffle and repeat
   * mode names. List position and playback state go to getPreferences, a separate per-activity
   * file.
   */
  private final static String SETTINGS_NAME = "com.evrelor.ib.AudioActivity";
  // Shared preferences keys
  private final static String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
  private final static String PREF_REPEAT_MODE = "REPEAT_MODE";
  /**
   * Static, so one checker serves every instance; isParentReachable is its only user here.
   */
  private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
  // The pending permission request (context menu group) and the track it applies to
  private int pendingType = -1;
  /**
   * A value of -1 in either field means no request is waiting. onActivityResult resumes only when
   * both are set, and every dialog outcome and permission result resets both.
   */
  private int pendingTrackIndex = -1;
  // The time after which to refresh the playlist (ms)
  private final static long PLAYLIST_REFRESH_AGE = 1000 * 60 * 60 * 24;
  /**
   * Set by cacheConnection when it connects. When it is null, the cache actions in
   * onContextItemSelected fall back to starting AudioCacheService with an intent that carries the
   * same request.
   */
  private AudioCacheService cacheService;
  // True if cacheService is bound to the service
  private boolean cacheServiceBound;
  // True if binding to the audio service has been requested
  private boolean bindRequested = false;
  // The list containing the track titles
  protected RecyclerView recyclerView;
  /**
   * Used by refreshList to scroll to the saved index and by savePlaybackState to read the first
   * fully visible row.
   */
  protected LinearLayoutManager layoutManager;
  // Broadcast receiver used to receive broadcasts from AudioService
  private AudioServiceReceiver audioReceiver;
  // Broadcast receiver used to receive broadcasts from the PlaylistManager
  private PlaylistManagerReceiver playlistReceiver;
  // Broadcast receiver used to receive broadcasts from SetRingtoneService
  private SetRingtoneReceiver ringtoneReceiver;
  // The toolbar background color, used for the music controls background
  private int toolbarColor;
  // True if the track list has to be expanded
  private boolean playlistExpandable;
  // True if the refresh action has to be shown in the menu
  private boolean needRefreshAction;
  // This is true if the system has called onRetainCustomNonConfigurationInstance()
  private boolean retained;
  /**
   * Describes a pending automatic start together with autoPlayTrack: a non-negative autoPlayTrack
   * plays that index, otherwise needsAutoPlay plays index 0. onServiceConnected or refreshList
   * consumes the request, whichever first finds both a playlist and a bound service.
   */
  private boolean needsAutoPlay;
  /**
   * Read from the AutoPlayTrack intent extra in onCreate; -1 means no request.
   */
  private int autoPlayTrack = -1;
  // True if the refresh spinner has to be started when the refresh menu item is available
  private boolean startProgressWhenActionReady;
  // The refresh item in the app bar (or action bar)
  private MenuItem refreshItem;
  // This is true if the track info dialog is being shown
  boolean showingTrackInfo;
  // The track information shown in the track info dialog
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Vertical scroll of the info dialog's ScrollView. It is captured in onSaveInstanceState and
   * reapplied by updateTrackInfoViews after layout.
   */
  int trackInfoScrollY;
  // The track whose info is being retrieved
  AudioItem pendingTrack;
  // The task that is retrieving the track info; it is used to cancel the task
  MetadataTask metadataTask;
  /**
   * A stream url for which no metadata request is started (see hasNewHtml). It is kept across
   * recreation in the saved state.
   */
  volatile String lastBadHtml;
  // The view shown inside the track info dialog
  private View trackInfoView;
  // The text shown as the track title
  private String statusText;
  // The audio service used for playing or pausing audio
  private AudioService audioService;
  // True if audioService is bound to the service
  private boolean serviceBound = false;
  // Used to blink the current time view
  private boolean blinkState = false;
  /**
   * Created while the activity is constructed on the UI thread, so Runnables posted from metadata
   * callbacks run there and may touch dialogs.
   */
  private final Handler mainHandler = new Handler();
  protected ImageButton playButton;
  protected ImageButton pauseButton;
  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  // Color filter used for the shuffle and repeat indicators when they are off
  private int iconTint = 0xdfffffff;
  // The color used for the text and the player buttons
  private int textColor = 0xdfffffff;
  // The playlist containing the tracks
  private Playlist playlist;
  /**
   * Refreshed from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * A single Toast reused by showToast, so repeated shuffle or repeat toggles update one toast
   * instead of queuing several.
   */
  private Toast toast = null;
  private CacheSyncTask cacheSyncTask;
  /** The seek progress bar */
  private SeekBar seekBar;
  private int rotation = -1;
  /**
   * These feature flags start true and are never reassigned in this class. They decide which
   * context menu entries are offered and whether the chosen action runs.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  // The broadcast manager used for communicating with the services
  private LocalBroadcastManager broadcastManager;
  // Connection to the audio service
  private ServiceConnection playerConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // Get the audio service
      AudioCacheBinder binder = (AudioCacheBinder) service;
      // The binder exposes the service through serviceRef. The later steps test audioService for
      // null before relying on it.
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;
      // Update the playback UI
      refreshPlaybackUi();
      // Restarts the blink on the time view when the service is paused on this playlist. The
      // Paused broadcast that first started it may have come while the receiver was unregistered
      // between onStop and onStart.
      if (audioService != null && isPlayingCurrent()) {
        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
          // Set a blink animation in the current time view
          if (blinker != null)
            blinker.start();
        }
      }
      if (playlist != null && audioService != null) {
        // If the service has a playlist, compare it to the activity's list, to see if they are the same.
        Playlist listFromService = audioService.getPlaylist();
        // A service without tracks takes this playlist as is. retryCount is reset and autostart
        // turned off, the same preparation done before each play, pause or stop request below.
        if (listFromService == null || listFromService.size() == 0) {
          // If the service doesn't have a playlist, set it in it.
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          audioService.setAutoStart(false);
        }
        else if (playlist.isSameAs(listFromService)) {
          // If the activity's playlist matches the service's playlist, just use the service's version
          playlist = listFromService;
          audioService.retryCount = 0;
          audioService.setAutoStart(false);
          // Update the list adapter's playlist
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(listFromService);
          }
        }
        // if an auto play request is pending, play the track
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          needsAutoPlay = false;
        } else {
          if (needsAutoPlay) {
            playTrack(0);
            needsAutoPlay = false;
          }
        }
      }
      // Update the shuffle and repeat icons
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };
  // Connection to the audio cache service
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      AudioCacheBinder binder = (AudioCacheBinder) service;
      cacheService = (AudioCacheService) binder.serviceRef.get();
      cacheServiceBound = true;
      // Cache records go to one shared file; this screen's old file is merged into it and deleted.
      cacheService.switchTo("audio_cache.dat");
      cacheService.mergeAndDelete("Audio590354_cache.dat");
      // The sync task starts only after the cache service is bound, because doInBackground does
      // nothing while activity.cacheService is null. onStop cancels it.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio590354.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
    }
  };
  // The timer used when the player is paused to blink the current time view
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      // Skipped until setCurrentTime has found the view. Each tick flips visibility, so two ticks
      // make one full on-off cycle.
      if (currentTimeView != null) {
        if (blinkState)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);
        blinkState = !blinkState;
      }
    }
  });
  /**
   * Updates the position (and progress bar) of the currently playing track every second
   * while the service is playing
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService == null)
        return;
      if (seekBar == null)
        return;
      // Positions are in seconds, matching the seek bar max that refreshPlaybackUi sets from
      // getDuration. A value of -1 means there is no position, shown as 0:00.
      int seconds = audioService.getCurrentPosition();
      if (seconds != -1) {
        seekBar.setProgress(seconds);
        setCurrentTime(TimeFormatter.format(seconds));
      } else {
        seekBar.setProgress(seconds);
        setCurrentTime("0:00");
      }
      // The runnable reposts itself on the seek bar once a second while the service plays. When
      // playback pauses or stops the chain ends, and refreshPlaybackUi posts a new one on the next
      // play.
      if (audioService.isPlaying()) {
        // re-post this only if we are playing
        seekBar.postDelayed(this, 1000);
      }
    }
  };

  /**
   * Called by the adapter when a row is tapped. A negative position, such as
   * RecyclerView.NO_POSITION (-1), is ignored.
   */
  @Override
  public void onTrackSelected(int position) {
    if (position < 0)
      return;
    playTrack(position);
    buildEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Acts only once currentTimeView is known. It stops the timer and then forces the view visible,
   * because stopping on an off tick would otherwise leave the time hidden.
   */
  private void stopBlink() {
    if (blinker != null) {
      if (currentTimeView != null) {
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Lowercasing the literal gives "audio", so the result is "audio_event".
   */
  private static String buildEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }
  /**
   * Each entry uses its action as the group id and the track position as the item id, which
   * onContextItemSelected decodes. Nothing is added when there is no playlist or the position is
   * out of range. A null item gets a generic header and no track info entry, but can still get the
   * sound and share entries.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int position) {
    if (playlist != null) {
      if (playlist.isValidIndex(position)) {
        AudioItem item = playlist.getItem(position);
        if (item != null) {
          menu.setHeaderTitle(item.title);
          menu.add(CONTEXT_MENU_ITEM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (ringtoneEnabled) {
          // The ringtone entry needs both the flag and a phone radio. setRingtone checks telephony
          // again, because a request can also arrive there after a permission round trip.
          if (hasTelephony()) {
            menu.add(CONTEXT_MENU_ITEM_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
          }
        }
        if (notificationEnabled) {
          menu.add(CONTEXT_MENU_ITEM_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
          menu.add(CONTEXT_MENU_ITEM_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
          menu.add(CONTEXT_MENU_ITEM_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }
  /**
   * Example: title "Song", album "A", artist "B", empty year gives "Song (A, B)". With only a year
   * it gives "Song (2001)". An item without a title falls back to its url.
   */
  private String describeItem(AudioItem selectedItem) {
    // Starts empty, so a null item, or one with neither title nor url, still yields the formatted
    // listening_to string with an empty argument rather than null.
    String selectedItemText = "";
    if (selectedItem != null) {
      String title = selectedItem.title;
      if (title != null && title.length() > 0) {
        selectedItemText = title;
        String album = selectedItem.album;
        String artist = selectedItem.artist;
        String year = selectedItem.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasAlbum || hasArtist || hasYear) {
          selectedItemText += " (";
          if (hasAlbum) {
            selectedItemText += album;
            // Each part after the first is prefixed with ", ", so the order is always album,
            // artist, year with no leading comma. For example, artist "B" and year "2001" without
            // an album give "Song (B, 2001)".
            if (hasArtist)
              selectedItemText += ", " + artist;
            if (hasYear)
              selectedItemText += ", " + year;
          }
          else if (hasArtist) {
            selectedItemText += artist;
            if (hasYear)
              selectedItemText += ", " + year;
          }
          else if (hasYear)
            selectedItemText += year;
          selectedItemText += ")";
        }
        // A public URL is appended only in the titled branch; an untitled item already shows its
        // url.
        if (selectedItem.isRemote()) {
          // A title is present in this branch, so the text is non-empty and the url follows after
          // one space. For example, "Song" with url "u" gives "Song u".
          if (selectedItemText.length() > 0)
            selectedItemText += " ";
          selectedItemText += selectedItem.url;
        }
      }
      else {
        String url = selectedItem.url;
        if (url != null) {
          if (url.length() > 0)
            selectedItemText = selectedItem.url;
        }
      }
    }
    // The whole description becomes the single argument of the listening_to format string, so
    // callers get a complete sentence ready to share.
    return getString(R.string.listening_to, selectedItemText);
  }
  /**
   * Checks WRITE_EXTERNAL_STORAGE before setting a sound. When the permission is held, it calls
   * setRingtone at once with the matching RingtoneManager type. Otherwise it requests the
   * permission with the menu group as request code, first through a confirm dialog when the
   * platform asks for a rationale, and onRequestPermissionsResult finishes the job with
   * pendingTrackIndex. Types other than the three sound groups do nothing on the granted path.
   */
  private void saveWithPermission(int type, int position) {
    // Save the state in case the user first denies and then acknowledges the permission
    this.pendingType = type;
    this.pendingTrackIndex = position;
    int permState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permState != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    String permissions[] = new String[1];
                    permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                    // OK starts the system permission request. Cancel, a back press or any other
                    // button clears both pending fields, so a later result finds no request.
                    ActivityCompat.requestPermissions(Audio590354.this, permissions, pendingType);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingType = -1;
                    pendingTrackIndex = -1;
                    break;
                  default:
                    pendingType = -1;
                    pendingTrackIndex = -1;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrackIndex = -1;
              }
            });
      }
      else {
        String permissions[] = new String[1];
        permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        ActivityCompat.requestPermissions(this, permissions, type);
      }
    }
    else {
      switch (type) {
        case CONTEXT_MENU_ITEM_SET_RINGTONE:
          setRingtone(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case CONTEXT_MENU_ITEM_SET_NOTIFICATION_SOUND:
          setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case CONTEXT_MENU_ITEM_SET_ALARM_SOUND:
          setRingtone(position, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      // Cleared after the direct path too, so a stale index cannot be picked up by
      // onActivityResult.
      pendingType = -1;
      pendingTrackIndex = -1;
    }
  }
  /**
   * Asks the playlist manager service to load the saved JSON file with the given max age. onCreate
   * passes 0 while track info is shown or pending and one day otherwise; onRestart passes one day.
   * The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
   * makes PlaylistManagerReceiver expand the playlist from resources.
   */
  private void loadPlaylist(long timeToRefresh) {
    Intent intent = new Intent("com.evrelor.ib.Audio590354.PlaylistManager.action.LOAD", null, this, Audio590354_PlaylistManager.class);
    intent.putExtra("com.evrelor.ib.PlaylistManager.extra.FILENAME", "Audio590354_playlist.json");
    intent.putExtra("com.evrelor.ib.PlaylistManager.extra.MAX_AGE_MILLISECS", timeToRefresh);
    startService(intent);
  }
  /**
   * OK and Cancel share one click listener, which tells them apart by the which argument
   * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissing without a button reaches the cancel listener
   * instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(message);
    builder.setPositiveButton(android.R.string.ok, clickListener);
    builder.setNegativeButton(android.R.string.cancel, clickListener);
    builder.setOnCancelListener(cancelListener);
    builder.create().show();
  }

  /**
   * Target of the metadata callbacks, which may call it off the UI thread, so the dialog work is
   * posted to mainHandler. metadataTask and pendingTrack are cleared at once, before the post, so
   * onSaveInstanceState no longer saves the finished request and onDestroy has nothing to cancel.
   */
  void showTrackInfo(final AudioItem item, final MetadataInfo info) {
    metadataTask = null;
    pendingTrack = null;
    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_PROGRESS);
          // Compared by reference with MetadataInfo.empty(), which the error path passes in.
          if (info != null && info != MetadataInfo.empty()) {
            String NL = System.getProperty("line.separator");
            // A stream title goes below the item title after a blank line. For example, "Radio"
            // with stream title "Live Set" gives "Radio", an empty line, then "Live Set".
            trackInfoTitle = info.getStreamTitle().length() > 0 ? item.title + NL + NL + info.getStreamTitle() : item.title;
            // Builds five lines. The first is online for any non-zero status and offline for zero,
            // followed by current and unique listeners, peak listeners, maximum listeners and
            // bitrate.
            trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + NL +
                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + NL +
                getString(R.string.metadata_peak_listeners, info.peakListeners) + NL +
                getString(R.string.metadata_max_listeners, info.maxListeners) + NL +
                getString(R.string.metadata_bitrate, info.bitrate);
          }
          else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // This path fills no artist, album or year, so those fields are emptied and
          // updateTrackInfoViews hides their sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          dismissTrackInfo();
          showDialog(DIALOG_TRACK_INFO);
          hasNewHtml(item.url);
        }
      });
    }
  }

  /**
   * True for any non-null url other than lastBadHtml. With lastBadHtml null, every non-null url
   * counts as new.
   */
  private boolean hasNewHtml(String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Before Android 6.0 (API 23) writing system settings needs only the manifest permission, so the
   * result stays true. From that level on, Settings.System.canWrite decides.
   */
  private boolean canWriteSettings() {
    boolean result = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }
    return result;
  }
  /**
   * Stores the pending request, explains why access is needed, and on OK opens the system screen
   * for this package's write settings access. onActivityResult with RC_APP_SETTINGS resumes the
   * request. That screen returns no useful result code, so success is judged by calling
   * canWriteSettings again.
   */
  private void requestWriteSettings(int type, int position) {
    this.pendingType = type;
    this.pendingTrackIndex = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:com.evrelor.ib"));
                startActivityForResult(intent, RC_APP_SETTINGS);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                pendingType = -1;
                pendingTrackIndex = -1;
                break;
              default:
                pendingType = -1;
                pendingTrackIndex = -1;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingType = -1;
            pendingTrackIndex = -1;
          }
        });
  }
  /**
   * A granted write settings access continues into saveWithPermission, which may still need the
   * storage permission. A denial drops the pending request. Other request codes go straight to the
   * superclass.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
    if (requestCode == RC_APP_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingType != -1 && pendingTrackIndex != -1) {
          saveWithPermission(pendingType, pendingTrackIndex);
        }
      }
      else {
        pendingType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, resultData);
  }
  /**
   * Null or empty text shows nothing. The toast is made once with an empty message, and after that
   * only its text changes.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }
  /**
   * Exactly one of the two buttons is visible at a time. GONE removes the hidden one from layout
   * so the other takes its place. Both views are looked up lazily and cached, and a layout without
   * them is tolerated.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    // Show the Pause button while the current playlist is playing, the Play button otherwise
    boolean playing = isPlaying && isPlayingCurrent();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }
  /**
   * SEQUENTIAL and any unlisted mode reset the drawable and dim it with iconTint. SHUFFLE keeps
   * the current drawable and only recolors it with textColor, so on and off differ by color alone.
   * The button is looked up on each call, and a missing one returns quietly.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    /** The Shuffle button */
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton == null) {
      return;
    }
    // Update the shuffle icon
    int iconId;
    switch (mode) {
      case SEQUENTIAL:
        iconId = R.drawable.ic_shuffle_black_24dp;
        shuffleButton.setImageDrawable(getResources().getDrawable(iconId));
        shuffleButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE:
        // Use the text color to indicate shuffle is on
        shuffleButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        iconId = R.drawable.ic_shuffle_black_24dp;
        shuffleButton.setImageDrawable(getResources().getDrawable(iconId));
        shuffleButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        break;
    }
  }
  /**
   * Sets the mode on the activity's playlist and on the service's playlist, reshuffling when
   * shuffle is turned on. It then updates the icon, saves the mode name under PLAYLIST_MODE and
   * shows the optional explanation. Turning shuffle off only sets the mode; no reordering happens
   * here.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String explanation) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist otherPlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (otherPlaylist != null) {
      otherPlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        // make sure that the other playlist is properly shuffled
        boolean ok = playlist != null ? otherPlaylist.hasSameTracks(playlist) : false;
        // When the service holds the same Playlist object, it was already shuffled above.
        // hasSameTracks is then true and a second shuffle is skipped.
        if (!ok) {
          otherPlaylist.shuffle();
        }
      }
    }
    updateShuffleIcon(mode);
    // save the playlist mode too
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_PLAYLIST_MODE, mode.name());
        // commit writes synchronously, so a getShuffleMode call right after, such as from
        // onPrepareOptionsMenu, reads the new value.
        editor.commit();
      }
    }
    // show the explanation, if any
    if (explanation != null && explanation.length() > 0) {
      showToast(explanation);
    }
  }
  /**
   * OFF shows the plain repeat icon dimmed with iconTint. ONE_TRACK switches to the repeat-one
   * icon and ALL_TRACKS keeps the plain icon, both tinted with textColor. In the ALL_TRACKS case
   * the second setColorFilter call replaces the first, so textColor is what shows.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    /** The Repeat indicator */
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator == null) {
      return;
    }
    // Update the repeat icon
    int iconId;
    switch (mode) {
      case OFF:
        iconId = R.drawable.ic_repeat_black_24dp;
        repeatIndicator.setImageDrawable(getResources().getDrawable(iconId));
        repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        iconId = R.drawable.ic_repeat_one_black_24dp;
        repeatIndicator.setImageDrawable(getResources().getDrawable(iconId));
        repeatIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        iconId = R.drawable.ic_repeat_black_24dp;
        repeatIndicator.setImageDrawable(getResources().getDrawable(iconId));
        repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
        repeatIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        iconId = R.drawable.ic_repeat_black_24dp;
        repeatIndicator.setImageDrawable(getResources().getDrawable(iconId));
        repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        break;
    }
  }
  /**
   * Unlike shuffle, the mode goes to the service through its own setter, whichever playlist the
   * service holds. The name is saved under REPEAT_MODE, and getRepeatMode reads it back with
   * Enum.valueOf.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String explanation) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null)
      playlist.repeatMode = mode;
    updateRepeatIcon(mode);
    // save the repeat mode too
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_REPEAT_MODE, mode.name());
        editor.commit();
      }
    }
    if (explanation != null && explanation.length() > 0) {
      showToast(explanation);
    }
  }
  /**
   * Finds the view once and caches it; without the view the text is dropped.
   */
  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }
  /**
   * With -1, textColor comes from the toolbar theme's text color, and stays as it was when no
   * toolbar theme is set; any other value is used as is. iconTint starts equal to textColor and
   * becomes the theme's secondary text color when a toolbar theme exists. The buttons, title and
   * times get textColor, and both indicators get iconTint until updateShuffleIcon and
   * updateRepeatIcon recolor them by mode.
   */
  private void applyThemeColors(int color) {
    // -1 means: take the text color from the toolbar theme, if there is one
    if (color == -1) {
      int paletteTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
      if (paletteTheme != 0) {
        textColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, paletteTheme));
      }
    }
    else {
      textColor = color;
    }
    iconTint = textColor;
    int paletteTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
    if (paletteTheme != 0) {
      iconTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getTheme(this, paletteTheme), textColor);
    }
    ImageView playImage = (ImageView) findViewById(R.id.play);
    if (playImage != null) {
      playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseImage = (ImageView) findViewById(R.id.pause);
    if (pauseImage != null) {
      pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(textColor);
    }
    TextView timeView = (TextView) findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(textColor);
    }
    ImageView prevButton = (ImageView) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextButton = (ImageView) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotal = (TextView) findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(textColor);
    }
  }
  /**
   * Validates before handing the work to SetRingtoneService. External storage must be mounted, the
   * playlist present, the index valid, the item not a live stream, and a phone radio present for
   * TYPE_RINGTONE. Each failure shows a long toast, several of them naming the sound type via
   * getTypeLabel. The service receives the item, the playlist folder and the type.
   */
  private void setRingtone(int position, int ringtoneType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }
        if (item != null) {
          if (item.source.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          boolean hasPhone = hasTelephony();
          if (!hasPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.evrelor.ib.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.evrelor.ib.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.evrelor.ib.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }
  /**
   * Reports telephony when no TelephonyManager is returned. Only PHONE_TYPE_NONE, reported by
   * devices without a phone radio, yields false.
   */
  private boolean hasTelephony() {
    boolean result = true;
    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    if (tm != null) {
      int type = tm.getPhoneType();
      result = type != TelephonyManager.PHONE_TYPE_NONE;
    }
    return result;
  }
  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }
  /**
   * Sets the playlist's current index before anything else. Then, if the adapter has an item at
   * that position and the service is bound, it hands the playlist to the service and sends a play
   * intent carrying the index. Without a bound service nothing is sent; pending starts wait in
   * autoPlayTrack instead.
   */
  private void playTrack(int position) {
    if (playlist != null)
      playlist.setCurrentIndex(position);
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(position) : null;
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setAutoStart(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.evrelor.ib.extra.TRACK_INDEX", position);
        startService(intent);
        // Clearing the cached view makes the next setTrackTitle look it up again.
        titleView = null;
        // If we have not yet bound to the service, request binding too.
        if (!serviceBound) {
          bindRequested = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else
          refreshPlaybackUi();
      }
    }
  }
  /**
   * The item id carries the track position and the group id the action, as set in
   * onCreateTrackContextMenu; an id of -1 goes to the superclass. Sound actions check write
   * settings access first and storage permission second. Share builds a text/plain ACTION_SEND.
   * Cache actions call the bound cache service or, when it is unbound, start AudioCacheService
   * with an intent carrying the same request.
   */
  @Override
  public boolean onContextItemSelected(MenuItem aItem) {
    boolean handled;
    int position = aItem.getItemId();
    if (position != -1) {
      int group = aItem.getGroupId();
      handled = true;
      switch (group) {
        case CONTEXT_MENU_ITEM_SET_RINGTONE:
          if (ringtoneEnabled) {
            if (canWriteSettings())
              saveWithPermission(CONTEXT_MENU_ITEM_SET_RINGTONE, position);
            else
              requestWriteSettings(CONTEXT_MENU_ITEM_SET_RINGTONE, position);
          }
          break;
        case CONTEXT_MENU_ITEM_SET_NOTIFICATION_SOUND:
          if (notificationEnabled) {
            if (canWriteSettings())
              saveWithPermission(CONTEXT_MENU_ITEM_SET_NOTIFICATION_SOUND, position);
            else
              requestWriteSettings(CONTEXT_MENU_ITEM_SET_NOTIFICATION_SOUND, position);
          }
          break;
        case CONTEXT_MENU_ITEM_SET_ALARM_SOUND:
          if (alarmEnabled) {
            if (canWriteSettings())
              saveWithPermission(CONTEXT_MENU_ITEM_SET_ALARM_SOUND, position);
            else
              requestWriteSettings(CONTEXT_MENU_ITEM_SET_ALARM_SOUND, position);
          }
          break;
        case CONTEXT_MENU_ITEM_SHARE_TRACK:
          if (shareEnabled) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem selectedItem = playlist.getItem(position);
              if (selectedItem != null) {
                String selectedItemText = describeItem(selectedItem);
                if (selectedItemText.length() == 0) {
                  String siteName = SiteInfo.getName(this, siteNameId);
                  selectedItemText = getString(R.string.listening_to, siteName);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, selectedItemText);
              }
              else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            if (intent != null)
              startActivity(intent);
          }
          break;
        case CONTEXT_MENU_ITEM_TRACK_INFO:
          if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
              item.source.isLive();
              // onPrepareDialog reads pendingTrack when DIALOG_PROGRESS appears, so it has to be
              // set before showDialog.
              pendingTrack = item;
              showDialog(DIALOG_PROGRESS);
            }
          }
          break;
        case CONTEXT_MENU_ITEM_PLAY:
        case CONTEXT_MENU_ITEM_PLAY_PAUSE:
          playTrack(position);
          buildEventName();
          getActivityTitleForAnalytics();
          break;
        // Pause and stop are sent only when the service plays from this playlist and the chosen
        // row is its current track; any other row does nothing.
        case CONTEXT_MENU_ITEM_PAUSE:
          if (audioService != null) {
            if (playlist != null) {
              if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.retryCount = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
              }
            }
          }
          break;
        case CONTEXT_MENU_ITEM_STOP:
          if (audioService != null) {
            if (playlist != null) {
              if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.retryCount = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
              }
            }
          }
          break;
        // Needs a bound audio service. For the current track the service seeks to 0 and the cached
        // progress is reset. Any other row only has its cached progress reset, so it starts from
        // the beginning next time. The list is redrawn only when something changed.
        case CONTEXT_MENU_ITEM_REWIND:
          if (audioService != null) {
            boolean refresh = false;
            if (playlist != null) {
              if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.retryCount = 0;
                audioService.setAutoStart(false);
                audioService.seekTo(0);
                if (cacheService != null)
                  cacheService.setItemProgress(playlist.getItemUrl(position), 0);
                refresh = true;
              }
              else if (cacheService != null) {
                cacheService.setItemProgress(playlist.getItemUrl(position), 0);
                refresh = true;
              }
            }
            if (refresh) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        // Only downloadable, non-live items are queued. The intent fallback sets AUTOPLAY to
        // false, so the file is only cached.
        case CONTEXT_MENU_ITEM_CACHE_ENQUEUE:
          if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
              if (item.canDownload() && !item.source.isLive()) {
                if (cacheService != null)
                  cacheService.download(item.url);
                else {
                  Intent intent = new Intent("com.evrelor.ib.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.evrelor.ib.extra.FROM_URI", item.url);
                  intent.putExtra("com.evrelor.ib.extra.AUTOPLAY", false);
                  startService(intent);
                }
              }
            }
          }
          break;
        case CONTEXT_MENU_ITEM_CACHE_DOWNLOAD:
          if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
              if (item.canDownload() && !item.source.isLive()) {
                // Two PendingIntents are made here. Each gets its own request code from
                // NotificationIds.nextId(), because PendingIntents that differ only in their
                // extras would match and reuse one another.
                int notificationId = NotificationIds.nextId();
                String title = item.title;
                // This play intent is not sent now. Wrapped in a PendingIntent, it lets the cache
                // service start playback of this index later, with the playlist id, the manager
                // prefix, the title when there is one, and a load intent for the playlist.
                Intent intent = new Intent("com.evrelor.ib.audio.action.PLAY", null, this, AudioService.class);
                intent.putExtra("com.evrelor.ib.extra.TRACK_INDEX", position);
                intent.putExtra("com.evrelor.ib.extra.PLAYER_TYPE", 0);
                if (playlist != null) {
                  intent.putExtra("com.evrelor.ib.extra.PLAYLIST_ID", playlist.id);
                }
                intent.putExtra("com.evrelor.ib.extra.PLAYLIST_MANAGER_PREFIX", Audio590354_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                  intent.putExtra("com.evrelor.ib.extra.TITLE", title);
                }
                // Include a pending intent to have the manager load the playlist
                Intent loadIntent = Audio590354_PlaylistManager.createLoadIntent(this, "Audio590354_playlist.json");
                intent.putExtra("com.evrelor.ib.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(),
                    loadIntent, 0));
                PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, intent, 0);
                if (pendingIntent != null) {
                  if (cacheService != null)
                    cacheService.startDownload(item.url, false, true, pendingIntent);
                  else {
                    intent = new Intent("com.evrelor.ib.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.evrelor.ib.extra.FROM_URI", item.url);
                    intent.putExtra("com.evrelor.ib.extra.AUTOPLAY", true);
                    intent.putExtra("com.evrelor.ib.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(intent);
                  }
                  buildEventName();
                  getActivityTitleForAnalytics();
                }
                else {
                  // Returns at once, reporting the item as handled after the toast.
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  return true;
                }
              }
            }
          }
          break;
        case CONTEXT_MENU_ITEM_CACHE_CANCEL:
          if (playlist != null) {
            if (cacheService != null) {
              AudioItem item = playlist.getItem(position);
              if (item != null) {
                // Cancelling needs a bound cache service, since there is no intent fallback for
                // it.
                cacheService.cancelDownload(item.url);
              }
            }
          }
          break;
        // Deleting works whether or not the cache service is bound; when it is not, a DELETE
        // intent carries the url.
        case CONTEXT_MENU_ITEM_CACHE_DELETE:
          if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
              if (cacheService != null)
                cacheService.deleteItem(item.url);
              else {
                Intent intent = new Intent("com.evrelor.ib.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.evrelor.ib.extra.FROM_URI", item.url);
                startService(intent);
              }
            }
          }
          break;
        default:
          handled = super.onContextItemSelected(aItem);
          break;
      }
    }
    else
      handled = super.onContextItemSelected(aItem);
    return handled;
  }
  /**
   * Maps the three RingtoneManager types to their label strings; any other value throws
   * IllegalArgumentException. setRingtone, the only caller, is itself called only with those three
   * constants.
   */
  private String getTypeLabel(int ringtoneType) {
    int labelId = 0;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        labelId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        labelId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        labelId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(labelId);
  }
  /**
   * Stores the text in statusText even when the view is missing. That way onSaveInstanceState
   * saves it and the broadcast handlers can compare it with the no_track text.
   */
  private void setTrackTitle(String title) {
    this.statusText = title;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }
  /**
   * Builds a playlist with this screen's key, the saved modes and this class as owner, and
   * publishes it as the manager's current playlist. It then asks the manager service to fill it
   * from the four track resource arrays and save the result to the JSON file. The refresh spinner
   * starts here and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.evrelor.ib.Audio590354.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio590354_PlaylistManager.class);
    Playlist.Builder builder = new Playlist.Builder(this);
    builder.key = "Audio590354/playlist_1029524_869516_590354";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.owner = getClass().getName();
    Audio590354_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.evrelor.ib.PlaylistManager.extra.FILES_RES_ID", R.array.Audio590354_track_files);
    intent.putExtra("com.evrelor.ib.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio590354_track_titles);
    intent.putExtra("com.evrelor.ib.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio590354_track_descriptions);
    intent.putExtra("com.evrelor.ib.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio590354_track_types);
    intent.putExtra("com.evrelor.ib.PlaylistManager.extra.FILENAME", "Audio590354_playlist.json");
    intent.putExtra("com.evrelor.ib.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    updateRefreshItem();
  }
  /**
   * Creates the adapter on the first call and afterwards only swaps its playlist, which may be
   * null. It then scrolls to the listIndex saved by savePlaybackState. When the service is bound,
   * it settles any auto-play request, starting a track only if that does not interrupt playback
   * the user already has.
   */
  private void refreshList() {
    if (recyclerView == null)
      return;
    // playlist may be null
    if (recyclerView.getAdapter() == null) {
      RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio590354);
      recyclerView.setAdapter(adapter);
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }
    // scroll to the index previously saved
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }
    // if an auto play request is pending, play the track
    if (playlist != null) {
      if (audioService != null) {
        if (autoPlayTrack >= 0) {
          boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
          // && binds tighter than ||, so this reads: stopped, or paused on a different playlist. A
          // service paused on this same playlist is left alone.
          if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
            playTrack(autoPlayTrack);
          }
          // Cleared whether or not playback started, so the request is tried only once.
          autoPlayTrack = -1;
        }
        else if (needsAutoPlay) {
          boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
          if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
            playTrack(0);
          }
        } else
          return;
        // Reached after either request branch; clearing the flag here makes the index 0 request
        // one-shot too.
        needsAutoPlay = false;
      }
    }
  }
  private SharedPreferences getPrefs() {
    return this.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
  }
  /**
   * Prefers the saved preference and defaults to OFF when the key is absent. valueOf never returns
   * null, so the playlist and service fallbacks apply only when no preferences object is
   * available. A stored name that is not a constant throws IllegalArgumentException.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode;
    mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String modeName = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(modeName);
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      }
      else if (audioService != null) {
        mode = audioService.getRepeatMode();
      }
      else
        mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }
  /**
   * Same lookup order as getRepeatMode, using PLAYLIST_MODE and SEQUENTIAL as the default name.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode;
    mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String modeName = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(modeName);
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        mode = audioService.getShuffleMode();
      }
      else
        mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }
  /**
   * The shuffle items leave handled false, so after changing the mode they also reach the
   * superclass. The repeat items count as handled only when a playlist exists. Stop and refresh
   * count as handled even without a bound service.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem aItem) {
    boolean handled = false;
    switch (aItem.getItemId()) {
      case R.id.shuffle_mode_on:
        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
      }
      break;
      case R.id.share:
        String shareText = "";
        if (audioService != null && audioService.isActive()) {
          String title = audioService.getNowPlayingText();
          // The no_track placeholder is never shared as a title, though a public url can still be
          // appended after it.
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, title);
          }
          // If the item has a public URL, include it
          AudioItem item = audioService.getCurrentItem();
          if (item != null) {
            if (item.isRemote()) {
              if (shareText.length() > 0)
                shareText += " ";
              shareText += item.url;
            }
          }
        }
        else {
          if (playlist != null) {
            if (playlist.getCurrentIndex() != -1) {
              AudioItem currentItem = playlist.getCurrentItem();
              // With the service inactive, the shared text describes the playlist's current item
              // through describeItem.
              shareText = describeItem(currentItem);
            }
          }
        }
        if (shareText.length() == 0) {
          String siteName = SiteInfo.getName(this, siteNameId);
          shareText = getString(R.string.listening_to, siteName);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
        handled = true;
        break;
      case R.id.refresh: {
        // Saves the list position and playback state before the expansion replaces the playlist,
        // so refreshList can scroll back afterwards.
        savePlaybackState();
        expandPlaylist();
        buildEventName();
        getActivityTitleForAnalytics();
        handled = true;
      }
      break;
    }
    if (!handled)
      return super.onOptionsItemSelected(aItem);
    else
      return true;
  }
  /**
   * Writes to the activity's own preferences from getPreferences, not to SETTINGS_NAME. It stores
   * listIndex and, when a playlist exists, its playback state name and current index. Nothing is
   * written without a layout manager.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      // Save the top-most fully visible row. If there is none, save zero.
      int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstPosition == RecyclerView.NO_POSITION)
        firstPosition = 0;
      SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstPosition);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  /**
   * True only when the service is bound, a playlist exists, and the service holds a playlist that
   * isSameAs this one. The receivers and controls use it to ignore playback of another playlist.
   */
  private boolean isPlayingCurrent() {
    if (audioService == null)
      return false;
    if (playlist == null)
      return false;
    return playlist.isSameAs(audioService.getPlaylist());
  }
  // Makes the service take over the given playlist, keeping the service's current track if it is in it
  private void adoptPlaylist(Playlist thePlaylist) {
    // Without a service playlist, the new one is simply handed over. If the service's list matches
    // the activity's playlist field, only the playback state is copied before handover. Otherwise
    // the handover happens only when the service's list isSameAs the new one, after its current
    // track is carried over.
    if (audioService != null && thePlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkConsistency();
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSameAs(thePlaylist))
            return;
          // The service's playlist is the same one we're adopting from the list manager.
          // Assign the new playlist's current track to match the service's, as long as they're
          // the same track.
          int trackIndex = servicePlaylist.getCurrentIndex();
          // If the service's index does not point at its current item, the item is looked up in
          // the new list, first by identity and then by url.
          if (trackIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              trackIndex = thePlaylist.indexOf(item);
              // If the item wasn't found, try by url.
              if (trackIndex == -1) {
                trackIndex = thePlaylist.indexOf(item.url);
              }
            } else {
              trackIndex = -1;
            }
          }
          // The index may not be in range for the new playlist.
          if (thePlaylist.isValidIndex(trackIndex)) {
            thePlaylist.setCurrentIndex(trackIndex);
          }
        }
        thePlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(thePlaylist);
      audioService.retryCount = 0;
    }
  }
  /**
   * Saves list position and playback state on every pause and clears retained.
   */
  @Override
  protected void onPause() {
    super.onPause();
    this.savePlaybackState();
    retained = false;
  }
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any running metadata task with interruption and clears pendingTrack and audioService.
   * The service connections themselves are released in onStop.
   */
  @Override
  protected void onDestroy() {
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingTrack = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Runs each time showDialog shows a managed dialog. DIALOG_TRACK_INFO refills its views from the
   * trackInfo fields. DIALOG_PROGRESS with pendingTrack set starts a stream, asset or item
   * metadata task. Without pendingTrack the progress dialog is removed right away.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO: {
        updateTrackInfoViews();
      }
      break;
      // pendingTrack is cleared only by showTrackInfo, resetTrackInfo, the error paths and a
      // cancel, so its presence marks an open request.
      case DIALOG_PROGRESS: {
        final AudioItem item = pendingTrack;
        if (item != null) {
          if (item.source.isLive()) {
            // A live stream whose url equals lastBadHtml skips the request and shows the info
            // dialog with its title and description only. A failed stream request records its url
            // in lastBadHtml and still opens the info dialog.
            if (hasNewHtml(item.url)) {
              // Get the shoutcast info for the stream while the progress dialog is shown
              pendingTrack = item;
              // metadataTask keeps the task so that the progress dialog's cancel listener and
              // onDestroy can cancel the request.
              StreamMetadataTask task = new StreamMetadataTask(new Audio590354$16(this, item));
              metadataTask = task;
              task.execute(new String[]{item.url});
            } else {
              // We know this stream doesn't have shoutcast metadata.
              mainHandler.post(new Audio590354$18(this, item));
            }
          } else {
            // A track without tags opens the info dialog with its title and description; an asset
            // that can't be opened only closes the progress dialog, with a toast.
            pendingTrack = item;
            TrackInfoCallback listener = new Audio590354$17(this, item);
            if (item.isAsset()) {
              AssetMetadataTask task = new AssetMetadataTask(listener);
              metadataTask = task;
              try {
                // Asset paths are relative to the playlist folder when one is set. For example,
                // folder "music" and url "a.mp3" open "music/a.mp3".
                String path = item.url;
                String folderName = playlist.folder;
                if (folderName != null && !"".equals(folderName))
                  path = folderName + "/" + path;
                // openFd throws an IOException for a missing asset and also for one stored
                // compressed in the package, and the catch below handles both.
                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
              } catch (IOException exc) {
                exc.printStackTrace();
                metadataTask = null;
                pendingTrack = null;
                if (mainHandler != null) {
                  mainHandler.post(new Audio590354$19(this));
                }
              }
            } else {
              ItemInfoTask task = new ItemInfoTask(listener);
              metadataTask = task;
              task.execute(new String[]{item.url});
            }
          }
        }
        else {
          if (mainHandler != null) {
            // Posting defers the removal until the current prepare call returns, since the dialog
            // is still being shown at this point.
            mainHandler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_PROGRESS);
              }
            });
          }
        }
      }
      break;
    }
  }

  /**
   * Clears the info fields and the scroll offset. The request is over by then, so metadataTask and
   * pendingTrack are dropped too.
   */
  void resetTrackInfo() {
    trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = null;
    trackInfoShoutcast = trackInfoDescription = null;
    trackInfoScrollY = 0;
    metadataTask = null;
    pendingTrack = null;
  }

  /**
   * Removes a track info dialog still on screen (or kept hidden), so that
   * showDialog(DIALOG_TRACK_INFO) creates and prepares it afresh.
   */
  void dismissTrackInfo() {
    removeDialog(DIALOG_TRACK_INFO);
  }

  /**
   * Fills the track info dialog's views from the trackInfo fields; a section with an empty value
   * is hidden.
   */
  void updateTrackInfoViews() {
    // Needs both the flag and the view inflated by onCreateDialog, so it does nothing before the
    // dialog exists. Each optional section, made of a heading, a line view and a text view, is
    // shown or hidden as a unit.
    if (showingTrackInfo && trackInfoView != null) {
      final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
      if (titleText != null) {
        // A null or empty title shows the track_has_no_title text instead of a blank line.
        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
      }
      View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
      View artistLine = trackInfoView.findViewById(R.id.artist_line);
      TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.VISIBLE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.VISIBLE);
        }
        if (artistText != null) {
          artistText.setText(trackInfoArtist);
          artistText.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.GONE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.GONE);
        }
        if (artistText != null) {
          artistText.setVisibility(View.GONE);
        }
      }
      View albumHeading = trackInfoView.findViewById(R.id.album_heading);
      View albumLine = trackInfoView.findViewById(R.id.album_line);
      TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.VISIBLE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.VISIBLE);
        }
        if (albumText != null) {
          albumText.setText(trackInfoAlbum);
          albumText.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.GONE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.GONE);
        }
        if (albumText != null) {
          albumText.setVisibility(View.GONE);
        }
      }
      View yearHeading = trackInfoView.findViewById(R.id.year_heading);
      View yearLine = trackInfoView.findViewById(R.id.year_line);
      TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
      if (trackInfoYear != null && trackInfoYear.length() > 0) {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.VISIBLE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.VISIBLE);
        }
        if (yearText != null) {
          yearText.setText(trackInfoYear);
          yearText.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.GONE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.GONE);
        }
        if (yearText != null) {
          yearText.setVisibility(View.GONE);
        }
      }
      View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
      TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.VISIBLE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.VISIBLE);
        }
        if (shoutcastText != null) {
          shoutcastText.setText(trackInfoShoutcast);
          shoutcastText.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.GONE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.GONE);
        }
        if (shoutcastText != null) {
          shoutcastText.setVisibility(View.GONE);
        }
      }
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
          // restore the saved scroll position
          final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            // The scroll is posted so it runs after the new text is laid out; scrolling at once
            // would be limited by the old content height.
            scrollView.post(new Runnable() {
              @Override
              public void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      }
      else {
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
  }

  /**
   * Checks the radio items for the saved modes each time the menu is shown, so changes made with
   * the indicator buttons show up here. Any shuffle mode other than SEQUENTIAL checks
   * shuffle_mode_on, and any repeat mode other than ONE_TRACK or ALL_TRACKS checks
   * repeat_mode_off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Check the currently selected repeat and shuffle modes
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu shuffleMenu = item.getSubMenu();
      if (shuffleMenu != null) {
        int itemId;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        switch (shuffleMode) {
          case SEQUENTIAL:
            itemId = R.id.shuffle_mode_off;
            break;
          default:
            itemId = R.id.shuffle_mode_on;
            break;
        }
        item = shuffleMenu.findItem(itemId);
        if (item != null)
          item.setChecked(true);
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu repeatMenu = item.getSubMenu();
      if (repeatMenu != null) {
        int itemId;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
          default:
            itemId = R.id.repeat_mode_off;
            break;
        }
        item = repeatMenu.findItem(itemId);
        if (item != null)
          item.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  /**
   * When the menu item does not exist yet, startProgressWhenActionReady remembers the request, and
   * onCreateOptionsMenu applies it once the item is found.
   */
  private void updateRefreshItem() {
    if (refreshItem != null) {
      // Expanding the refresh item's action view is what shows the spinner, and stopRefreshSpinner
      // collapses it.
      refreshItem.expandActionView();
      startProgressWhenActionReady = false;
    }
    else {
      startProgressWhenActionReady = true;
    }
  }
  private void stopRefreshSpinner() {
    if (refreshItem != null)
      refreshItem.collapseActionView();
    startProgressWhenActionReady = false;
  }
  /**
   * Request codes are the three sound groups from saveWithPermission. A grant runs setRingtone for
   * pendingTrackIndex, while a denial or an empty result, as from an interrupted request, does
   * nothing. The pending fields are cleared afterwards in every case, including codes passed to
   * the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case CONTEXT_MENU_ITEM_SET_RINGTONE:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // permission was granted
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case CONTEXT_MENU_ITEM_SET_NOTIFICATION_SOUND:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // permission was granted
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case CONTEXT_MENU_ITEM_SET_ALARM_SOUND:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // permission was granted
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingType = -1;
    pendingTrackIndex = -1;
  }
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }
  @Override
  public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio590354_activity_title);
  }
  /**
   * Inflates the music controls from their stub, wires every player button to onClick, sets up the
   * list and restores track info and refresh state from the bundle. It then gets the playlist. An
   * expandable playlist is loaded by the manager service and arrives by broadcast; otherwise it is
   * built from the resource arrays and shown at once. If the manager is already loading, nothing
   * new starts.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio590354_activity_title);
    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated root keeps the id from its own layout instead of taking one from
      // the stub.
      viewStub.setInflatedId(View.NO_ID);
      if (viewStub.inflate() == null)
        viewStub.setVisibility(View.GONE);
    }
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
    ImageButton button = (ImageButton) findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Tells RecyclerView that adapter changes do not alter its own size, so it can skip relayout
    // of its parent.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (siteNameId == -1)
      siteNameId = SiteInfo.getNameId(this);
    boolean needTrackInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(SAVE_STATE_SHOWING_TRACK_INFO);
      lastBadHtml = savedInstanceState.getString(SAVE_STATE_LAST_BAD_HTML);
      pendingTrack = (AudioItem) savedInstanceState.getParcelable(SAVE_STATE_GETTING_TRACK_INFO);
      // A saved pendingTrack means a metadata request was under way. needTrackInfo then makes the
      // load below pass a max age of 0.
      if (pendingTrack != null) {
        needTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString(SAVE_STATE_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(SAVE_STATE_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(SAVE_STATE_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(SAVE_STATE_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(SAVE_STATE_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(SAVE_STATE_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(SAVE_STATE_TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(SAVE_STATE_STATUS_TEXT);
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenActionReady = savedInstanceState.getBoolean(SAVE_STATE_START_PROGRESS);
      needRefreshAction = savedInstanceState.getBoolean(SAVE_STATE_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(SAVE_STATE_PLAYLIST_EXPANDABLE);
    }
    Intent intent = getIntent();
    if (intent != null) {
      // -1 when the extra is absent, meaning no auto-play.
      autoPlayTrack = intent.getIntExtra(AUTO_PLAY_EXTRA, -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    needsAutoPlay = false;
    // isLoading is asked first so a recreated activity does not start a second load while the
    // manager's first is still running. The result then reaches PlaylistManagerReceiver,
    // registered in onStart.
    if (!Audio590354_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.hasResourceTracks(this, R.array.Audio590354_track_types, R.array.Audio590354_track_files);
      // The playlist is loaded allowing one day, unless the user is viewing the track info dialog
      if (playlistExpandable) {
        needRefreshAction = true;
        long refresh = showingTrackInfo || needTrackInfo ? 0 : PLAYLIST_REFRESH_AGE;
        loadPlaylist(refresh);
      }
      else {
        // Non-expandable playlists are built here on the UI thread from the four track resource
        // arrays and shown without waiting for a broadcast.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio590354/playlist_1029524_869516_590354";
        Playlist.Builder tracksBuilder = builder.withResources(this, R.array.Audio590354_track_files, R.array.Audio590354_track_titles, R.array.Audio590354_track_descriptions, R.array.Audio590354_track_types);
        tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        tracksBuilder.shuffleMode = getShuffleMode();
        tracksBuilder.repeatMode = getRepeatMode();
        tracksBuilder.owner = getClass().getName();
        playlist = tracksBuilder.build();
        refreshList();
      }
    }
    else {
      // if we're loading and we just started, set the playlist expandable and the action needed
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.hasResourceTracks(this, R.array.Audio590354_track_types, R.array.Audio590354_track_files);
        needRefreshAction = playlistExpandable;
      }
      // A running expansion restarts the refresh spinner, or marks it to start once the menu is
      // created.
      if (Audio590354_PlaylistManager.isExpanding(this))
        updateRefreshItem();
    }
    // Set the volume control stream type to media streaming
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
    // -1 makes applyThemeColors read the text color from the toolbar theme until
    // onToolbarSwatchReady supplies a swatch.
    applyThemeColors(-1);
  }

  /**
   * Creates each managed dialog once. The info dialog keeps its inflated view in trackInfoView for
   * updateTrackInfoViews and onSaveInstanceState. OK and cancel both clear showingTrackInfo, so
   * the dialog is not saved as open.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.track_info_dialog_title);
        builder.setView(trackInfoView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        });
        dialog = builder.create();
        break;
      case DIALOG_PROGRESS:
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // When a task is running, cancelling the progress dialog cancels it with interruption and
        // removes the dialog, so onCreateDialog builds a new one next time.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (metadataTask != null) {
              metadataTask.cancel(true);
              metadataTask = null;
              pendingTrack = null;
              removeDialog(DIALOG_PROGRESS);
            }
          }
        });
        dialog = progressDialog;
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    // refreshItem is captured only when the refresh action is wanted. A spinner requested before
    // the menu existed starts now through updateRefreshItem.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenActionReady)
        updateRefreshItem();
    }
    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Set here during a configuration change and cleared in onPause.
    retained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves pendingTrack only while a request is open, and the scroll offset only while the info
   * dialog is shown. onCreate reads every key back, and a null lastBadHtml comes back as null.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (pendingTrack != null) {
      savedInstanceState.putParcelable(SAVE_STATE_GETTING_TRACK_INFO, pendingTrack);
    }
    savedInstanceState.putString(SAVE_STATE_LAST_BAD_HTML, lastBadHtml);
    savedInstanceState.putBoolean(SAVE_STATE_SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
          savedInstanceState.putInt(SAVE_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
        }
      }
    }
    savedInstanceState.putString(SAVE_STATE_TRACK_INFO_TITLE, trackInfoTitle);
    savedInstanceState.putString(SAVE_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
    savedInstanceState.putString(SAVE_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
    savedInstanceState.putString(SAVE_STATE_TRACK_INFO_YEAR, trackInfoYear);
    savedInstanceState.putString(SAVE_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    savedInstanceState.putString(SAVE_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    savedInstanceState.putBoolean(SAVE_STATE_START_PROGRESS, startProgressWhenActionReady);
    savedInstanceState.putBoolean(SAVE_STATE_NEED_REFRESH_ACTION, needRefreshAction);
    savedInstanceState.putBoolean(SAVE_STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
    savedInstanceState.putString(SAVE_STATE_STATUS_TEXT, statusText);
  }

  /**
   * Binds the audio and cache services once per start, guarded by serviceBound and bindRequested.
   * It registers the three local receivers, each created only while its field is null; onStop
   * nulls them, so every start registers them again. refreshPlaybackUi resets the controls until
   * the service connects.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      // Start the audio service and bind to it
      Intent intent = new Intent("com.evrelor.ib.audio.action.START", null, this, AudioService.class);
      // bindService with BIND_AUTO_CREATE creates the service if needed, but it does not deliver
      // this START intent to onStartCommand; the intent only identifies the service.
      intent.putExtra("com.evrelor.ib.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      // The cache service is bound in the same step, so bindRequested covers both bindings and
      // onStop unbinds them together.
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.evrelor.ib.broadcast.STATE_CHANGED");
      filter.addAction("com.evrelor.ib.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.evrelor.ib.broadcast.POSITION_CHANGED");
      filter.addAction("com.evrelor.ib.broadcast.TRACK_CHANGED");
      filter.addAction("com.evrelor.ib.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.evrelor.ib.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.evrelor.ib.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    // Whenever we are started, make sure we will receive broadcasts from PlaylistManager
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.evrelor.ib.Audio590354.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.evrelor.ib.Audio590354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.evrelor.ib.Audio590354.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.evrelor.ib.Audio590354.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.evrelor.ib.Audio590354.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    refreshPlaybackUi();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving it, then cancels the cache
   * sync, unbinds both connections, unregisters the receivers and drops cached views. Both binding
   * flags are cleared so the next onStart binds again.
   */
  @Override
  protected void onStop() {
    super.onStop();
    // save the playlist unless the PlaylistManager is already saving it
    if (playlistExpandable) {
      if (!Audio590354_PlaylistManager.isSaving(this)) {
        savePlaylist();
      }
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // bindRequested is checked too, because a requested binding must be unbound even before
    // onServiceConnected has run.
    if (serviceBound || bindRequested) {
      unbindService(playerConnection);
      unbindService(cacheConnection);
      cacheServiceBound = false;
      serviceBound = false;
      bindRequested = false;
    }
    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // The views are forgotten so lookups are redone after a restart. The spinner is collapsed
    // because expansion broadcasts sent while stopped are not received.
    this.titleView = null;
    this.seekBar = null;
    this.stopRefreshSpinner();
  }
  @Override
  protected boolean isParentReachable() {
    return activityHelper.isReachable(this, "material");
  }
  @Override
  protected void onUserLeaveHint() {
  }
  /**
   * On returning to an expandable playlist, the manager's last status decides what to reload.
   * EXPANDED re-runs the expansion and SAVED reloads the file allowing one day; any other status
   * leaves the current playlist.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdLoader.refresh();
      PlaylistStatus status = Audio590354_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(PLAYLIST_REFRESH_AGE);
      }
    }
  }
  @Override
  protected void onResume() {
    super.onResume();
  }
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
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
  protected void onToolbarSwatchReady(int mainSwatch, int textSwatch) {
    // A mainSwatch of -1 leaves the controls' background unchanged, and a textSwatch of -1 makes
    // applyThemeColors use the theme's text color.
    if (mainSwatch != -1) {
      toolbarColor = mainSwatch;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(textSwatch);
  }

  /**
   * Receiver used to get the playlist from the PlaylistManager
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * On LOADED or EXPANDED, takes the manager's current playlist, reapplies the saved modes,
     * hands it to the service through adoptPlaylist and redraws. Only LOADED also saves the
     * playlist and refreshes the playback UI. NOT_LOADED starts an expansion, and ERROR stops the
     * spinner only for an expansion failure.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean play = false;
      if ("com.evrelor.ib.Audio590354.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field is replaced, so it compares the service's list with
        // the old playlist. It is true when the service has no playlist or was already playing
        // this screen's list.
        play = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist thePlaylist = Audio590354_PlaylistManager.getCurrentPlaylist();
        if (thePlaylist != null) {
          playlist = thePlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          adoptPlaylist(playlist);
          // Refresh the list and restore the shuffle and repeat icons
          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // Save the playlist so it will contain the current playback state, repeat mode and shuffle mode
          savePlaylist();
          if (play) {
            // The service gets the new object itself, so it and the activity share one instance
            // even when adoptPlaylist returned early.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
          refreshPlaybackUi();
          if (audioService != null && isPlayingCurrent()) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
              // Set a blink animation in the current time view
              if (blinker != null)
                blinker.start();
            }
          }
        }
      } else if ("com.evrelor.ib.Audio590354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // start expanding the playlist
        expandPlaylist();
      } else if ("com.evrelor.ib.Audio590354.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        play = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist thePlaylist = Audio590354_PlaylistManager.getCurrentPlaylist();
        if (thePlaylist != null) {
          playlist = thePlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          adoptPlaylist(playlist);
          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (play) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
        }
        // The expansion is over: stop the refresh spinner
        stopRefreshSpinner();
      } else if ("com.evrelor.ib.Audio590354.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // ignore: do not change the playlist
      } else if ("com.evrelor.ib.Audio590354.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Parsed with valueOf, which throws for an unknown name. Save and load errors need no
        // action here.
        String value = intent.getStringExtra("com.evrelor.ib.PlaylistManager.extra.STATUS");
        if (value != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(value);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshSpinner();
              break;
            default:
              break;
          }
        }
      }
    }
  }
  /**
   * Registered in onStart for the ringtone service's result and error broadcasts; both branches
   * take no action.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.evrelor.ib.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.evrelor.ib.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }
  /**
   * Receiver used to receive broadcasts from the audio cache service
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }
  /**
   * Task used to sync the playlist items with the cache service
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Set by cacheConnection before execute. The task reads the activity's playlist and services
     * from its background thread.
     */
    Audio590354 activity;
    @Override
    protected void onPostExecute(Object result) {
      // doInBackground returns a Boolean on every path, so the cast and unboxing hold.
      boolean needRefresh = (Boolean) result;
      // AsyncTask skips onPostExecute for a task cancelled in time, and the isCancelled check also
      // stops a redraw after a late cancel.
      if (!isCancelled() && needRefresh) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
    @Override
    protected void onCancelled() {
    }
    @Override
    protected Object doInBackground(Object[] ignored) {
      boolean refresh = false;
      // For each item: a saved entry stays saved only when caching is enabled and its local
      // file exists; otherwise it is marked unsaved. A DOWNLOADED entry that is not saved
      // becomes saved under the same condition, or is reset to NONE.
      if (activity.playlist != null && activity.cacheService != null) {
        // Read once per run, so a settings change takes effect on the next sync.
        boolean keepFiles = CacheSettings.isCacheEnabled();
        boolean keepQueue = CacheSettings.isPrefetchEnabled();
        if (activity.audioService != null) {
          // isCurrent is only ever used together with samePlaylist, so when the lists differ the
          // comparison with AudioItem.empty() decides nothing.
          boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int sz = activity.playlist.size();
          for (int i = 0; i < sz; i++) {
            if (isCancelled())
              break;
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.url;
              boolean isCurrent = item.matches(currentItem);
              if (activity.cacheService.hasItem(url)) {
                CacheItem cacheItem = activity.cacheService.getItem(url);
                if (cacheItem.saved) {
                  // For example, with caching on, a non-empty path and the file present, a saved
                  // entry stays saved. With caching turned off, the same entry is marked unsaved
                  // and triggers a redraw.
                  boolean keep = keepFiles && activity.cacheService != null && cacheItem.path != null
                      && cacheItem.path.length() > 0 &&
                      new File(activity.cacheService.getItemPath(url)).exists();
                  if (!keep) {
                    activity.cacheService.setItemSaved(url, false);
                    refresh = true;
                  }
                } else {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    boolean keep = keepFiles && activity.cacheService != null && cacheItem.path != null
                        && cacheItem.path.length() > 0 &&
                        new File(activity.cacheService.getItemPath(url)).exists();
                    if (keep) {
                      activity.cacheService.setItemSaved(url, true);
                    } else {
                      activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                    }
                    refresh = true;
                  }
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // QUEUED entries are queued again only when prefetch is enabled. PLAYING or
                // STREAMING on anything but the service's current item is reset to STOPPED.
                if (keepQueue && cacheState == CacheItem.CacheState.QUEUED) {
                  // make sure we don't have a live stream
                  if (item.canDownload() && !item.source.isLive()) {
                    activity.cacheService.download(item.url);
                  }
                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                  if (!samePlaylist || !isCurrent) {
                    // there should be no active file, set it to stopped
                    activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                    refresh = true;
                  }
                }
              }
              if (samePlaylist && isCurrent) {
                // this is the active file: set the appropriate state for it
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                  } else
                    activity.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                  refresh = true;
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                  refresh = true;
                }
              }
            }
          }
        } else {
          // Without a bound audio service, only the saved and downloaded bookkeeping runs, and
          // queued or playing states are left as they are.
          int sz = activity.playlist.size();
          for (int i = 0; i < sz; i++) {
            if (isCancelled())
              break;
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.url;
              if (activity.cacheService.hasItem(url)) {
                CacheItem cacheItem = activity.cacheService.getItem(url);
                if (cacheItem.saved) {
                  boolean keep = keepFiles && activity.cacheService != null && cacheItem.path != null
                      && cacheItem.path.length() > 0 &&
                      new File(activity.cacheService.getItemPath(url)).exists();
                  if (!keep) {
                    activity.cacheService.setItemSaved(url, false);
                    refresh = true;
                  }
                } else {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    boolean keep = keepFiles && activity.cacheService != null && cacheItem.path != null
                        && cacheItem.path.length() > 0 &&
                        new File(activity.cacheService.getItemPath(url)).exists();
                    if (keep) {
                      activity.cacheService.setItemSaved(url, true);
                    } else {
                      activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                    }
                    refresh = true;
                  }
                }
              }
            }
          }
        }
      }
      // True if any entry changed, which tells onPostExecute to redraw the list.
      return refresh;
    }
  }
  /**
   * Receiver used to receive broadcasts from the audio service
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Every broadcast, errors and positions included, is dropped unless the service holds this
     * activity's playlist. STATE_CHANGED parses the state with valueOf, updates buttons, blink,
     * seek bar and title, then redraws all rows so their icons follow the new state.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Only act on broadcasts about the current playlist
      if (!isPlayingCurrent())
        return;
      if ("com.evrelor.ib.broadcast.STATE_CHANGED".equals(action)) {
        // Set the buttons state depending on the playback state
        String stateName = intent.getStringExtra("com.evrelor.ib.extra.STATE");
        intent.getIntExtra("com.evrelor.ib.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          // Preparing already shows the pause button and resets the position to 0:00 before audio
          // starts.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlink();
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTime("0:00");
            break;
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            // Set a blink animation in the current time view
            if (blinker != null)
              blinker.start();
            break;
          case Stopped:
            // Stopped looks up the seek bar itself, since onStop may have cleared it. It clears
            // the title unless that title is the no_track placeholder.
            if (seekBar == null) {
              seekBar = (SeekBar) Audio590354.this.findViewById(R.id.seekbar);
            }
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            stopBlink();
            if (statusText != null) {
              if (!statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
            }
            break;
          default:
            break;
        }
        // Refresh all of the list items
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.evrelor.ib.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates are ignored until refreshPlaybackUi or a Stopped broadcast has found
        // the seek bar.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.evrelor.ib.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      } else if ("com.evrelor.ib.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.evrelor.ib.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track. Otherwise, while the service is stopped and the title is
        // not the placeholder, the text is blanked to match the Stopped case. For example, a
        // stopped service sending "Song" while "Song" is shown leaves an empty title.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else {
          if (audioService != null) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
              if (statusText != null) {
                if (!statusText.equals(getString(R.string.no_track))) {
                  text = "";
                }
              }
            }
          }
        }
        setTrackTitle(text);
      } else if ("com.evrelor.ib.broadcast.TRACK_CHANGED".equals(action)) {
        // nothing to do: the state changes follow as separate broadcasts
      } else if ("com.evrelor.ib.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.evrelor.ib.extra.ERROR_MESSAGE");
        if (message != null)
          setTrackTitle(message);
      }
    }
  }

  /**
   * Looks up the seek bar on every call and does nothing without one. Without a bound service on
   * this playlist, the controls reset to 0:00 with the no_track title. Otherwise the seek bar is
   * enabled and, for an active player, its max, position, times and title follow the service, and
   * the one-second updater starts while playing. The seek listener is reattached on each call.
   */
  private void refreshPlaybackUi() {
    this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService == null || !isPlayingCurrent()) {
        // We don't know the state of the player. Disable the seek bar and reset the controls.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlink();
        // update the list items if the adapter has been bound
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      } else {
        seekBar.setEnabled(true);
        if (audioService.isActive()) { // if (playing or paused)
          seekBar.setMax(audioService.getDuration());
          // Initialize the title if necessary
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int seconds = audioService.getCurrentPosition();
          int duration = -1;
          if (seconds != -1) {
            seekBar.setProgress(seconds);
            setCurrentTime(TimeFormatter.format(seconds));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTime(TimeFormatter.format(duration));
          } else {
            setTotalTime("0:00");
          }
          // If we're playing, start the progress bar timer; if we're paused, ignore.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }

        } else {
          seekBar.setProgress(0);
        }
        // Make sure the SeekBar will update the service if the user changes it
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags by the user seek, and only while this playlist is current. The time label
            // follows the drag even when no seek is sent.
            if (fromUser) {
              if (audioService != null) {
                if (isPlayingCurrent())
                  audioService.seekTo(progress);
                setCurrentTime(TimeFormatter.format(progress));
              }
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
            // ignore
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
            // ignore
          }

        });
        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }
  /**
   * Play hands this playlist to the service and starts at its current index, or 0 without a
   * playlist. Prev and next go through the service when it holds this playlist; otherwise they
   * only move the list's current index and redraw. The shuffle indicator toggles between
   * SEQUENTIAL and SHUFFLE, and the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to
   * OFF, each with a toast.
   */
  @Override
  public void onClick(View view) {
    if (view == null)
      return;
    int buttonId = view.getId();
    if (buttonId == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        int index = playlist != null ? playlist.getCurrentIndex() : 0;
        intent.putExtra("com.evrelor.ib.extra.TRACK_INDEX", index);
        intent.putExtra("com.evrelor.ib.extra.PLAYER_TYPE", 0);
        startService(intent);
        buildEventName();
        getActivityTitleForAnalytics();
      }
    } else if (buttonId == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (buttonId == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (buttonId == R.id.prev) {
      if (isPlayingCurrent()) {
        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
        startService(intent);
      } else {
        // If not playing the current playlist, just move to the previous item in the list
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (buttonId == R.id.next) {
      if (isPlayingCurrent()) {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      } else {
        // If not playing the current playlist, just move to the next item in the list
        if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (buttonId == R.id.indicator_shuffle) {
      Playlist.ShuffleMode mode = getShuffleMode();
      if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (buttonId == R.id.indicator_repeat) {
      Playlist.RepeatMode mode = getRepeatMode();
      switch (mode) {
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
   * The playlist is passed by setting the manager's current playlist rather than as an extra, so
   * that call must come before the SAVE intent, which carries only the file name. The
   * PLAYLIST_SAVED broadcast that may follow leaves this screen's playlist unchanged.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.evrelor.ib.Audio590354.PlaylistManager.action.SAVE", null, this, Audio590354_PlaylistManager.class);
    intent.putExtra("com.evrelor.ib.PlaylistManager.extra.FILENAME", "Audio590354_playlist.json");
    Audio590354_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
}
