/*
 * Runs playlist load, expand and save requests one at a time on a background worker, reports each
 * outcome as a local broadcast, and persists a status string that other components read through
 * the static helpers. A LOAD reads a file and rejects it if it is older than the requested age. An
 * EXPAND rebuilds the shared current playlist from four string-array resources and can then save
 * the result, while a SAVE writes the current playlist. A CANCEL is handled on the main thread in
 * onStartCommand: it flags the running file task or builder, and the worker checks those flags
 * once its step returns.
 */
package com.evrelor.ib;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio590354_PlaylistManager extends IntentService {
	/**
	 * Obtained in onCreate; every result and error intent goes through it, so these broadcasts
	 * stay inside this app's process.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Shared by all instances; replaced after a successful load or expand, and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy cancel these on the main thread while
	 * onHandleIntent uses them on the worker thread; each request replaces the previous task.
	 */
	private volatile Playlist.PlaylistFile fileTask;
	private volatile Playlist.Builder expander;
	/**
	 * Set only by a CANCEL request; the LOAD and EXPAND paths check it after their work and report
	 * a cancellation instead of a result.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; broadcastError and the PLAYLIST_NOT_LOADED intent report
	 * this value, while readStatus reads the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio590354_PlaylistManager(){
		super("Audio590354_PlaylistManager");
	}
	
	/**
	 * Builds a LOAD intent with a max age of 0, which loadPlaylist treats as no age limit; without
	 * this extra, onHandleIntent would apply a one-day limit.
	 */
	static Intent createLoadIntent (Context context, String filename){
		Intent intent = new Intent("com.evrelor.ib.Audio590354.PlaylistManager.action.LOAD", null, context,
				Audio590354_PlaylistManager.class);
		intent.putExtra("com.evrelor.ib.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.evrelor.ib.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	
	/**
	 * Returns null when the task is cancelled, fails, is stale or throws. Only the stale,
	 * missing-file and IO-error cases set a status here; a cancelled or failed task leaves the
	 * status at LOADING. On success it sets FRESH and hands the playlist to AudioService before
	 * the caller makes it current.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		
		this.fileTask = new Playlist.PlaylistFile();
		if (this.fileTask != null) {
			PlaylistStatus finalStatus;
			
			try {
				// The clock is read before loading, so the time spent reading the file does not
				// count toward its age.
				long now = System.currentTimeMillis();
				
				this.fileTask.load(this, filename);
				
				if (this.fileTask.isCancelled() || this.fileTask.hasFailed()) return null;
				
				long fileAge = now - this.fileTask.timestamp;
				// Example: with a one-day limit, a file stamped two days ago is older than the
				// limit and is STALE. A timestamp in the future gives a negative age and is also
				// STALE.
				if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}
				result = this.fileTask.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
				return result;
				
			} catch (FileNotFoundException e){
				finalStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e){
				e.printStackTrace();
				finalStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(finalStatus);
		}
		return result;
	}
	
	/**
	 * Reads the status that setStatus persisted, so any component with a context can query the
	 * worker's progress. A missing key yields UNKNOWN, and a stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxtWrapper) {
		SharedPreferences prefs = ctxtWrapper.getSharedPreferences("com.evrelor.ib.Audio590354.PlaylistManager", Context.MODE_PRIVATE);
		String defaultValue = PlaylistStatus.UNKNOWN.name();
		
		if (prefs != null && prefs.contains("STATUS"))
			return PlaylistStatus.valueOf(prefs.getString("STATUS", defaultValue));
		else
			return PlaylistStatus.UNKNOWN;
	}

	public static String getActionPrefix() {
		return "com.evrelor.ib.Audio590354.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p; 
	}
	
	/**
	 * Requires a non-null playlist and a non-empty filename. If either is missing, or writing
	 * throws an IOException, the method ends with ERROR_SAVING and an error broadcast; on success
	 * it sets SAVED and broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			
			this.fileTask = new Playlist.PlaylistFile(p);
			if (this.fileTask != null) {
                try {
                    this.fileTask.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    Intent i = new Intent();
                    i.setAction("com.evrelor.ib.Audio590354.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.evrelor.ib.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(i);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	/**
	 * Updates the field and commits to preferences synchronously, so a readStatus call made after
	 * this returns sees the new value. Callers set the status before calling broadcastError
	 * because that method reports the field.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences("com.evrelor.ib.Audio590354.PlaylistManager",  MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", newStatus.name());
				ed.commit();
			}
		}		
	}
	
	/**
	 * Sends the ERROR broadcast with the current status, adding the filename and playlist id
	 * extras only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.evrelor.ib.Audio590354.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.evrelor.ib.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			i.putExtra("com.evrelor.ib.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			i.putExtra("com.evrelor.ib.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctxtWrapper) {
		return Audio590354_PlaylistManager.readStatus(ctxtWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Both this and isSaving also return true during EXPANDING, so an expand counts as loading and
	 * as saving.
	 */
	static boolean isLoading(ContextWrapper ctxtWrapper) {
		PlaylistStatus status = Audio590354_PlaylistManager.readStatus(ctxtWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper ctxtWrapper) {
		PlaylistStatus status = Audio590354_PlaylistManager.readStatus(ctxtWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancels a running file task unless a save is in progress, leaving a write to finish, and
	 * cancels a running builder.
	 */
	@Override
	public void onDestroy() {
		if (this.status != PlaylistStatus.SAVING &&
				this.fileTask != null &&
				(this.fileTask.isStarted() || this.fileTask.isRunning())) {
			this.fileTask.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		
		if (this.expander != null &&
				(this.expander.isRunning() || this.expander.isStarted())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the IntentService worker thread, one intent at a time, so a LOAD, an EXPAND and a
	 * SAVE never overlap.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.evrelor.ib.Audio590354.PlaylistManager.action.LOAD".equals(action)){
				this.setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.evrelor.ib.PlaylistManager.extra.FILENAME");
				// When the extra is absent the limit is one day; createLoadIntent passes 0 to turn
				// the check off.
				long maxAgeMilliSecs = intent.getLongExtra("com.evrelor.ib.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				Playlist newPlaylist = null;
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}

				newPlaylist = this.loadPlaylist(filename, maxAgeMilliSecs);
				// Cancellation through the flag or either task overrides the result, so a playlist
				// that finished loading just before a CANCEL is reported as CANCELLED_LOADING and
				// never made current.
				if (this.cancelled || (this.fileTask != null && this.fileTask.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				
				if (newPlaylist != null) {
					if (newPlaylist != null) {
						Intent i = new Intent();
						i.setAction("com.evrelor.ib.Audio590354.PlaylistManager.broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// A loaded playlist becomes the shared current playlist only here, after
						// loadPlaylist has already passed it to AudioService.
						currentPlaylist = newPlaylist;
						i.putExtra("com.evrelor.ib.PlaylistManager.extra.FILENAME", filename);
						i.putExtra("com.evrelor.ib.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						this.broadcastManager.sendBroadcast(i);			
					}
				} else {
					Intent i = new Intent();
					i.setAction("com.evrelor.ib.Audio590354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// STATUS says why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the
					// loader failed.
					i.putExtra("com.evrelor.ib.PlaylistManager.extra.STATUS", status.name());
					i.putExtra("com.evrelor.ib.PlaylistManager.extra.FILENAME", filename);
					this.broadcastManager.sendBroadcast(i);
				}
			} else if ("com.evrelor.ib.Audio590354.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND works on the shared current playlist, so a LOAD or setCurrentPlaylist
				// must set it first; otherwise ERROR_EXPANDING is broadcast with no ids.
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				Playlist newPlaylist = null;
				if (playlist != null)
					playlistId = playlist.id;
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				
				int filesResId = intent.getIntExtra("com.evrelor.ib.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.evrelor.ib.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.evrelor.ib.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.evrelor.ib.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.evrelor.ib.PlaylistManager.extra.FILENAME");
				// Saving afterwards needs both the flag and a filename that is not the empty
				// string; a null filename passes this test, and savePlaylist then reports
				// ERROR_SAVING.
				boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra("com.evrelor.ib.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlist.id);
				} else if (playlist != null) {
					Resources r = getResources();
					if (r != null) {
						this.expander = new Playlist.Builder(playlist.id, playlist.title);
						if (this.expander != null) {
							String[] tracks = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] trackTypes = r.getStringArray(trackTypesResId);
							// The expanded playlist keeps the current one's description, image,
							// author and link; the manager opens the assets' M3U files for it.
							this.expander.description = playlist.description;
							this.expander.image = playlist.image;
							this.expander.author = playlist.author;
							this.expander.link = playlist.link;
							this.expander.context = this;
							
							newPlaylist = this.expander.addTracks(tracks, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancelled builder takes precedence over any result. The last branch skips
				// ERROR_EXPANDING when the cancelled-flag branch above has already set
				// CANCELLED_EXPANDING, so that status is not overwritten.
				if (this.expander != null && this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
				} else if (newPlaylist != null) {
					// On success the order is: status EXPANDED, AudioService notified, playlist
					// made current and PLAYLIST_EXPANDED broadcast, then the optional save, which
					// moves the status on to SAVED or ERROR_SAVING.
					this.setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null) {
						Intent i = new Intent();
						i.setAction("com.evrelor.ib.Audio590354.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						i.putExtra("com.evrelor.ib.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						this.broadcastManager.sendBroadcast(i);
					}
					if (saveAfter) this.savePlaylist(newPlaylist, filename);
				} else if (this.status != PlaylistStatus.CANCELLED_EXPANDING) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			} else if ("com.evrelor.ib.Audio590354.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist also sets SAVING itself; it uses whatever playlist is current, and
				// a null one ends in ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(currentPlaylist, intent.getStringExtra("com.evrelor.ib.PlaylistManager.extra.FILENAME"));
			} else if ("com.evrelor.ib.Audio590354.PlaylistManager.action.CANCEL".equals(action)) {
				// cancel requests are handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches the task the worker
	 * is running now instead of waiting behind it. The CANCEL intent is still passed to super, and
	 * onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.evrelor.ib.Audio590354.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (this.fileTask != null) 
					this.fileTask.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
