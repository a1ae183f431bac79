/*
 * Runs playlist work on the IntentService worker thread: LOAD, EXPAND and SAVE. Results are
 * reported as local broadcasts, and each status change is written to shared preferences, so other
 * components can query it through the static readers without binding. LOAD reads a file, checks
 * cancellation and age, and stores the result in the static currentPlaylist. EXPAND builds a new
 * playlist from currentPlaylist and string-array resources, then may save it. SAVE writes
 * currentPlaylist to a file. CANCEL is acted on in onStartCommand on the main thread, which flags
 * the service and cancels the loader or builder in flight; the worker checks these once its step
 * returns.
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

public class Audio590352_PlaylistManager extends IntentService {

	/**
	 * Set in onCreate, which runs before any intent reaches onHandleIntent.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the last status given to setStatus; volatile because onDestroy reads it on
	 * the main thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader or saver in use; replaced by each load or save, and volatile so a cancel on the main
	 * thread sees the current one.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.Builder playlistExpander;
	/**
	 * Static, so it outlives a service instance and is shared with the static getters; it is the
	 * input to EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by CANCEL and never reset here, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Prefix for every action and broadcast name; with its trailing dot removed it is also the
	 * preferences file name.
	 */
	public static
	String getActionPrefix() {
		return "com.evrelor.ib.Audio590352.PlaylistManager."; }

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, which applies only for values
	 * above 0.
	 */
	static
	Intent createLoadIntent(Context context, String playlistFileName) {

		final
		Intent intent = new Intent
				(getActionPrefix() + "action.LOAD", null, context
						,Audio590352_PlaylistManager.class);

		intent.putExtra
				("com.evrelor.ib.PlaylistManager.extra.FILENAME", playlistFileName);
		intent.putExtra
				("com.evrelor.ib.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent; }

	/**
	 * Returns null on cancellation, loader failure, staleness, a missing file or an IO error.
	 * Cancellation and failure leave the status unchanged.
	 */
	private
	Playlist loadPlaylist(String playlistFileName, long maxAgeMilliseconds) {
		this.playlistFile = new Playlist.PlaylistFile();
		if (this.playlistFile != null) {
			try {
				// Age is measured from before the load. Example: max age 86,400,000 ms and a
				// timestamp 90,000,000 ms before now gives STALE; a future timestamp gives a
				// negative age and is also STALE.
				long now = System.currentTimeMillis();
				this.playlistFile.load(this, playlistFileName);

				// Check for cancellation.

				if (this.playlistFile.isCancelled() || this.playlistFile.hasFailed()) {
					return null; }

				// Check to see if it's stale.

				else {
					long fileAge = (now - this.playlistFile.timestamp);
					if (maxAgeMilliseconds > 0) {
						if ((fileAge < 0) || (fileAge > maxAgeMilliseconds)) {
							this.setStatus (PlaylistStatus.STALE);
							return null; } } }

				// Produce the new playlist and set the status.

				Playlist playlist = this.playlistFile.toPlaylist (this);
				this.setStatus (PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded (playlist);
				return playlist; }

			catch (FileNotFoundException e) {
				this.setStatus (PlaylistStatus.NOT_FOUND);
				return null; }
			catch (IOException e) {
				e.printStackTrace();
				this.setStatus (PlaylistStatus.ERROR_LOADING);
				return null; } }
		return null; }

	@Override
	public
	void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance (this); }

	/**
	 * Runs on the main thread, so it can reach a load or expand already running on the worker. The
	 * intent is still passed to super and queued, but onHandleIntent does nothing for CANCEL.
	 */
	@Override
	public
	int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL")
					.equals (action)) {
				this.cancelled = true;
				if (this.playlistFile != null) {
					this.playlistFile.state =
							Playlist.PlaylistFile.LoaderState.CANCELLED; }
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel(); }
				this.stopSelf(); } }
		return super.onStartCommand (intent, flags, startId); }

	/**
	 * A loader is left alone while saving so the file write can finish, but a running builder is
	 * cancelled whatever the status.
	 */
	@Override
	public
	void onDestroy() {

		if (this.status != PlaylistStatus.SAVING) {

			// A save in progress is not interrupted.

			if (this.playlistFile != null
				&& (this.playlistFile.isStarted()
					|| this.playlistFile.isRunning())) {
				this.playlistFile.state =
						Playlist.PlaylistFile.LoaderState.CANCELLED; } }
		if (this.playlistExpander != null
			&& (this.playlistExpander.isStarted()
				|| this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel(); }
		super.onDestroy(); }

	/**
	 * Returns UNKNOWN when nothing is stored. A stored string that is not a constant name makes
	 * valueOf throw IllegalArgumentException.
	 */
	static
	PlaylistStatus readStatus (ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		String default_value = result.name();
		SharedPreferences preferences = context.getSharedPreferences
				(getActionPrefix().replaceAll ("\\.$", ""),
						Context.MODE_PRIVATE);
		if ((preferences != null)
			&& (preferences.contains ("STATUS"))) {
			result = PlaylistStatus.valueOf
					(preferences.getString ("STATUS", default_value)); }
		return result; }

	/**
	 * commit writes synchronously, so readStatus elsewhere sees the new value once this returns.
	 */
	private
	void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences preferences = this.getSharedPreferences
				(getActionPrefix().replaceAll ("\\.$", ""),
						Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString ("STATUS", this.status.name());
				editor.commit(); } } }

	/**
	 * Sends the current status name, so callers set the error status first; file name and playlist
	 * id are added only when non-null.
	 */
	private
	void broadcastError (String playlistFileName, String expander_playlistId)
	{
		final
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction
				(getActionPrefix() + "broadcast.ERROR");

		broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra
				("com.evrelor.ib.PlaylistManager.extra.STATUS"
				 ,this.status.name());

		if (playlistFileName != null) {
			broadcastIntent.putExtra
					("com.evrelor.ib.PlaylistManager.extra.FILENAME", playlistFileName); }
		if (expander_playlistId != null) {
			broadcastIntent.putExtra
					("com.evrelor.ib.PlaylistManager.extra.PLAYLIST_ID",
							expander_playlistId); }
		this.broadcastManager
				.sendBroadcast (broadcastIntent); }

	public
	Audio590352_PlaylistManager() {
		// The name is given to IntentService for its worker thread.
		super ("Audio590352_PlaylistManager"); }

	/**
	 * Reads the persisted status, so it works from any component and not only from this service.
	 */
	static
	boolean isLoadingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = readStatus (context);
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING)); }

	static
	Playlist getCurrentPlaylist() {
		return currentPlaylist; }

	/**
	 * Intents are handled one at a time in arrival order on the worker thread.
	 */
	@Override
	protected
	void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD")
					.equals (action)) {
				// Stored before anything else, so status readers see a load in progress.
				this.setStatus (PlaylistStatus.LOADING);
				String playlistFileName =
						intent.getStringExtra
								("com.evrelor.ib.PlaylistManager.extra.FILENAME");
				// A missing extra means a one-day limit; createLoadIntent passes 0, which turns
				// the limit off.
				long maxAgeMilliseconds =
						intent.getLongExtra
								("com.evrelor.ib.PlaylistManager.extra.MAX_AGE_MILLISECS",
										DateUtils.DAY_IN_MILLIS);
				if ((playlistFileName != null)
						&& (!"".equals (playlistFileName))) {
					// Cancellation is checked before the result, so a cancelled load never
					// replaces currentPlaylist even if a playlist came back.
					Playlist loaded_playlist = this.loadPlaylist
							(playlistFileName, maxAgeMilliseconds);

					// NOTE: it takes some time to load the playlist file,
					// and user may have cancelled processing in the meantime

					if (this.cancelled
							|| (this.playlistFile != null
							&& this.playlistFile.isCancelled())
							|| (this.playlistExpander != null
							&& this.playlistExpander.isCancelled())) {
						this.setStatus (PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError (playlistFileName, null); }
					else if (loaded_playlist != null) {
						if (loaded_playlist != null) {
							final Intent intentToSend = new Intent();
							intentToSend.setAction (getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							intentToSend.addCategory (Intent.CATEGORY_DEFAULT);
							Audio590352_PlaylistManager.currentPlaylist = loaded_playlist;
							intentToSend.putExtra ("com.evrelor.ib.PlaylistManager.extra.FILENAME", playlistFileName);
							intentToSend.putExtra ("com.evrelor.ib.PlaylistManager.extra.PLAYLIST_ID", loaded_playlist.id);
							this.broadcastManager.sendBroadcast (intentToSend); } }
					else {
						// The status explains why: STALE, NOT_FOUND, ERROR_LOADING, or still
						// LOADING when the loader failed without an exception.
						final
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction
								(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra ("com.evrelor.ib.PlaylistManager.extra.STATUS", this.status.name());
						broadcastIntent.putExtra ("com.evrelor.ib.PlaylistManager.extra.FILENAME", playlistFileName);
						this.broadcastManager.sendBroadcast (broadcastIntent); } }
				else {
					this.setStatus (PlaylistStatus.ERROR_LOADING);
					this.broadcastError (playlistFileName, null); } }
			else if ((getActionPrefix() + "action.EXPAND")
					.equals (action)) {
				this.setStatus (PlaylistStatus.EXPANDING);
				// Expansion starts from whatever playlist is current when this intent is handled.
				Playlist expander_playlist = currentPlaylist;
				if (expander_playlist != null) {
					Playlist expanded_playlist = null;
					String expander_playlistId = expander_playlist.id;
					Resources res = this.getResources();
					int filesId = intent.getIntExtra
							("com.evrelor.ib.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra
							("com.evrelor.ib.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra
							("com.evrelor.ib.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent.getIntExtra
							("com.evrelor.ib.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String playlistFileName = intent.getStringExtra
							("com.evrelor.ib.PlaylistManager.extra.FILENAME");
					// Needs the extra set to true and a non-empty name; a null name passes this
					// test and is then rejected by savePlaylist with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals (playlistFileName)
							&& intent.getBooleanExtra
							("com.evrelor.ib.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					// Check for cancellation before expanding.

					if (this.cancelled) {
						// No builder is made. The final branch below tests for CANCELLED_EXPANDING
						// so this case is not also reported as ERROR_EXPANDING.
						this.setStatus( PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError (null, expander_playlist.id);
						expanded_playlist = null; }
					else if (res != null) {
						// The builder keeps the current id, title and metadata, and takes its
						// tracks from four string arrays read from the resource ids in the intent.
						this.playlistExpander = new Playlist.Builder
								(expander_playlist.id, expander_playlist.title);
						if (this.playlistExpander != null) {
							String[] addressesArray = res
									.getStringArray (filesId);
							String[] titlesArray = res
									.getStringArray (titlesId);
							String[] descriptionsArray = res
									.getStringArray (descriptionsId);
							String[] trackTypesArray = res
									.getStringArray (trackTypesId);
							this.playlistExpander.description =
									expander_playlist.description;
							this.playlistExpander.image =
									expander_playlist.image;
							this.playlistExpander.author =
									expander_playlist.author;
							this.playlistExpander.link =
									expander_playlist.link;
							this.playlistExpander.context = this;
							expanded_playlist = this.playlistExpander.addTracks (addressesArray,
									titlesArray, descriptionsArray,
									trackTypesArray).build(); } }
					// A builder cancelled from the main thread wins even when build returned a
					// playlist.
					if ((this.playlistExpander != null)
							&& (this.playlistExpander.isCancelled())) {
						this.setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError (null, expander_playlistId); }
					else if (expanded_playlist != null) {
						// The expanded playlist replaces currentPlaylist, so a later SAVE or
						// EXPAND uses it.
						this.setStatus (PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded_playlist);

						if (expanded_playlist != null) {
							final Intent intentToSend = new Intent();
							intentToSend.setAction
									(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");

							intentToSend.addCategory (Intent.CATEGORY_DEFAULT);
							Audio590352_PlaylistManager.currentPlaylist =
									expanded_playlist;
							intentToSend.putExtra
									("com.evrelor.ib.PlaylistManager.extra.PLAYLIST_ID"
									 ,expanded_playlist.id);

							this.broadcastManager
									.sendBroadcast (intentToSend); }

						// Saving runs on this same thread after the broadcast, and replaces
						// EXPANDED with SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							this.savePlaylist (expanded_playlist, playlistFileName); } }
					else if (this.status != PlaylistStatus.CANCELLED_EXPANDING) {
						this.setStatus (PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError (null, expander_playlistId); } }
				else {
					// No current playlist to expand, so the error carries neither file name nor
					// id.
					this.setStatus (PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError (null, null); } }
			else if ((getActionPrefix() + "action.SAVE")
					.equals (action)) {
				// savePlaylist sets SAVING again; the playlist saved is the one current when this
				// intent is handled.
				this.setStatus (PlaylistStatus.SAVING);
				String playlistFileName = intent.getStringExtra
						("com.evrelor.ib.PlaylistManager.extra.FILENAME");
				this.savePlaylist
						(currentPlaylist, playlistFileName); }
			else if ((getActionPrefix() + "action.CANCEL")
					.equals (action)) {
				// Nothing to do here; the cancel has already run in onStartCommand.
				; } } }

	/**
	 * A null playlist, or a null or empty name, gives ERROR_SAVING. Otherwise the playlist is
	 * wrapped in a new PlaylistFile and saved, then PLAYLIST_SAVED or an error is broadcast.
	 */
	private
	void savePlaylist
			(Playlist playlist, String playlistFileName) {
		if ((playlist == null)
			|| (playlistFileName == null)
			|| ("".equals (playlistFileName))) {
			this.setStatus (PlaylistStatus.ERROR_SAVING);
			this.broadcastError (playlistFileName, null); }
		else {
			// While the status is SAVING, onDestroy does not cancel playlistFile.
			this.setStatus (PlaylistStatus.SAVING);
			this.playlistFile =
					new Playlist.PlaylistFile (playlist);
			if (this.playlistFile != null) {
				try {
					this.playlistFile.save(this, playlistFileName);
					this.setStatus (PlaylistStatus.SAVED);

					// Send an intent indicating the playlist was saved.

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction
							(getActionPrefix() + "broadcast.PLAYLIST_SAVED");

					broadcastIntent.addCategory
							(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra
							("com.evrelor.ib.PlaylistManager.extra.FILENAME"
							 ,playlistFileName);
					this.broadcastManager
							.sendBroadcast (broadcastIntent); }
				catch (IOException e) {
					e.printStackTrace();
					this.setStatus (PlaylistStatus.ERROR_SAVING);
					this.broadcastError (playlistFileName, null); } } } }

	/**
	 * Like isLoadingOrExpanding, this reads the persisted status.
	 */
	static
	boolean isSavingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = readStatus (context);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING)); }

	/**
	 * Replaces the playlist that EXPAND and SAVE use next.
	 */
	static
	void setCurrentPlaylist (Playlist playlist) {
		Audio590352_PlaylistManager.currentPlaylist = playlist; }

	static
	boolean isExpanding (ContextWrapper context) {
		return (readStatus (context) == PlaylistStatus.EXPANDING); } }
