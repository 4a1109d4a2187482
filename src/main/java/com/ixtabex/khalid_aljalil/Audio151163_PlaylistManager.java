/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, choosing the work
 * by the intent action and reporting each outcome as a broadcast. All actions share the static
 * current playlist: LOAD replaces it from a file that is fresh enough, EXPAND builds a new one
 * from string-array resources using it as the base and may then save it, and SAVE writes it out.
 * Each step records a ManagerStatus in a volatile field and in private SharedPreferences, which
 * other components read through the static helpers. CANCEL is handled on the main thread in
 * onStartCommand, which flags the file and builder objects that the worker checks after each step.
 */
package com.ixtabex.khalid_aljalil;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio151163_PlaylistManager extends IntentService {
	
	/**
	 * The expanded Playlist object to load/save
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Static, so it is shared by every caller and service instance; it is null until
	 * setCurrentPlaylist or a successful LOAD or EXPAND assigns it.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Setting this before sending EXPAND or SAVE provides the base playlist or the playlist to
	 * write.
	 */
	static void setCurrentPlaylist(Playlist aCurrentPlaylist) {
		currentPlaylist = aCurrentPlaylist;
	}
	
	
	/**
	 * Current status of the service
	 */
	private volatile ManagerStatus status = ManagerStatus.UNKNOWN;
	
	
	/**
	 * Whether or not the service has been stopped
	 * before the current expanding/loading process
	 * finishes
	 */
	private volatile boolean cancelled;
	
	
	/**
	 * Builder used to expand playlists from resources
	 */
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	
	
	/**
	 * PlaylistFile used for the current load or save
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio151163_PlaylistManager() {
		super("Audio151163_PlaylistManager");
	}
	
	
	/**
	 * The field is updated first for broadcasts from this instance; commit() writes synchronously,
	 * so getStoredStatus sees the new value once this returns. The preferences name must match the
	 * one in getStoredStatus.
	 */
	private void setStatus(ManagerStatus aStatus) {
		status = aStatus;
		SharedPreferences lPrefs = getSharedPreferences("com.ixtabex.khalid_aljalil.Audio151163.PlaylistManager", Context.MODE_PRIVATE);
		
		if (lPrefs == null) return;
		
		SharedPreferences.Editor lEditor = lPrefs.edit();
		if (lEditor == null) return;
		
		lEditor.putString("STATUS", aStatus.name());
		lEditor.commit();
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; stored values come only from name() in
	 * setStatus, so valueOf maps them back to the same constant.
	 */
	static ManagerStatus getStoredStatus(ContextWrapper aContextWrapper) {
		ManagerStatus lStatus = ManagerStatus.UNKNOWN;
		
		SharedPreferences lPrefs = aContextWrapper.getSharedPreferences("com.ixtabex.khalid_aljalil.Audio151163.PlaylistManager", Context.MODE_PRIVATE);
		
		if ((lPrefs != null) && lPrefs.contains("STATUS")) {
			String lStatusString = lPrefs.getString("STATUS", ManagerStatus.UNKNOWN.name());
			lStatus = ManagerStatus.valueOf(lStatusString);
		}
		
		return lStatus;
	}
	
	/**
	 * The stored status is the latest step, e.g. EXPAND with saving passes EXPANDING, EXPANDED,
	 * SAVING, then SAVED, so this is true only during those two phases.
	 */
	static boolean isSavingOrExpanding(ContextWrapper aContextWrapper) {
		ManagerStatus lStatus = getStoredStatus(aContextWrapper);
		return (lStatus == ManagerStatus.SAVING) || (lStatus == ManagerStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper aContextWrapper) {
		ManagerStatus lStatus = getStoredStatus(aContextWrapper);
		return (lStatus == ManagerStatus.LOADING) || (lStatus == ManagerStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper aContextWrapper) {
		return getStoredStatus(aContextWrapper) == ManagerStatus.EXPANDING;
	}
	
	/**
	 * The status extra tells receivers which failure happened, e.g. NOT_FOUND, STALE or
	 * CANCELLED_LOADING; the file name and id extras are left out when null.
	 */
	private void broadcastError(String aFileName, String aPlaylistId) {
		Intent lIntent = new Intent();
		lIntent.setAction("com.ixtabex.khalid_aljalil.Audio151163.PlaylistManager.broadcast.ERROR");
		lIntent.addCategory(Intent.CATEGORY_DEFAULT);
		lIntent.putExtra("com.ixtabex.khalid_aljalil.PlaylistManager.extra.STATUS", status.name());
		if (aFileName != null) lIntent.putExtra("com.ixtabex.khalid_aljalil.PlaylistManager.extra.FILENAME", aFileName);
		if (aPlaylistId != null) lIntent.putExtra("com.ixtabex.khalid_aljalil.PlaylistManager.extra.PLAYLIST_ID", aPlaylistId);
		sendBroadcast(lIntent);
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	
	/**
	 * Marks unfinished file work as cancelled (unless saving)
	 * and cancels an unfinished builder
	 */
	@Override
	public void onDestroy() {
		// A file in READING or WRITING is flagged so the worker reports a cancel; builders that
		// are READY or BUILDING are cancelled, and other states are left alone.
		if ((status != ManagerStatus.SAVING) && (playlistFile != null) && (
				(playlistFile.state == Playlist.PlaylistFile.FileState.READING) ||
				(playlistFile.state == Playlist.PlaylistFile.FileState.WRITING) ) ) {
			
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		
		if ((playlistBuilder != null) && (
				(playlistBuilder.state == Playlist.PlaylistBuilder.BuilderState.READY) ||
				(playlistBuilder.state == Playlist.PlaylistBuilder.BuilderState.BUILDING) ) ) {
			
			playlistBuilder.cancel();
		}
		
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent aIntent) {
		// A null intent has no action, so nothing runs and the stored status is unchanged.
		if (aIntent == null) return;
		
		final String lAction = aIntent.getAction();

		if ("com.ixtabex.khalid_aljalil.Audio151163.PlaylistManager.action.LOAD".equals(lAction)) {
			setStatus(ManagerStatus.LOADING);
			final String lFileName = aIntent.getStringExtra("com.ixtabex.khalid_aljalil.PlaylistManager.extra.FILENAME");
			
			// How old (in milliseconds) an expanded Playlist file can be
			long lMaxAgeMilliSec = aIntent.getLongExtra("com.ixtabex.khalid_aljalil.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			
			// A missing or empty name is reported as ERROR_LOADING with no file name extra.
			if ((lFileName != null) && !("".equals(lFileName))) {
				Playlist lPlaylist = loadPlaylist(lFileName, lMaxAgeMilliSec);
				
				// Cancellation is checked before the result, so a playlist read despite a cancel
				// is dropped and currentPlaylist is kept.
				if ( cancelled ||
						((playlistFile != null) && playlistFile.isCancelled()) ||
						((playlistBuilder != null) && playlistBuilder.isCancelled())) {
					
					setStatus(ManagerStatus.CANCELLED_LOADING);
					broadcastError(lFileName, null);
					
				} else if (lPlaylist != null) {
					
					// Broadcast a new Playlist loaded
					if (lPlaylist != null) {
						
						Intent lIntent = new Intent();
						lIntent.setAction("com.ixtabex.khalid_aljalil.Audio151163.PlaylistManager.broadcast.PLAYLIST_LOADED");
						lIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Assigned before sending the broadcast, so receivers calling
						// getCurrentPlaylist get the new playlist; the status stays FRESH as
						// loadPlaylist set it.
						currentPlaylist = lPlaylist;
		    			lIntent.putExtra("com.ixtabex.khalid_aljalil.PlaylistManager.extra.FILENAME", lFileName);
		    			sendBroadcast(lIntent);
					}
					
				} else {
					// Failed to load Playlist from file
					
					Intent lIntent = new Intent();
					lIntent.setAction("com.ixtabex.khalid_aljalil.Audio151163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					lIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is whatever loadPlaylist left: NOT_FOUND, STALE,
					// ERROR_LOADING, or still LOADING when the read ended in the FAILED state.
					lIntent.putExtra("com.ixtabex.khalid_aljalil.PlaylistManager.extra.STATUS", status.name());
	    			lIntent.putExtra("com.ixtabex.khalid_aljalil.PlaylistManager.extra.FILENAME", lFileName);
	    			sendBroadcast(lIntent);
				}
				
			} else {
				// Invalid file name
				
				setStatus(ManagerStatus.ERROR_LOADING);
				broadcastError(lFileName, null);
			}
			
		} else if ("com.ixtabex.khalid_aljalil.Audio151163.PlaylistManager.action.EXPAND".equals(lAction)) {
			setStatus(ManagerStatus.EXPANDING);
			
			// A local copy keeps the base fixed for this request even if setCurrentPlaylist is
			// called from another thread meanwhile.
			final Playlist lBasePlaylist = currentPlaylist;
			
			if (lBasePlaylist != null) {
				final String lPlaylistId = lBasePlaylist.id;
				
				// A missing extra yields 0, which is not a resource id, so getStringArray in
				// expandPlaylist throws for it.
				final int lResIdFiles = aIntent.getIntExtra("com.ixtabex.khalid_aljalil.PlaylistManager.extra.FILES_RES_ID", 0);
				final int lResIdTitles = aIntent.getIntExtra("com.ixtabex.khalid_aljalil.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int lResIdDescriptions = aIntent.getIntExtra("com.ixtabex.khalid_aljalil.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int lResIdTypes = aIntent.getIntExtra("com.ixtabex.khalid_aljalil.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				
				final String lSaveFileName =
						aIntent.getStringExtra("com.ixtabex.khalid_aljalil.PlaylistManager.extra.FILENAME");
				// Saving needs the flag and a name other than ""; a missing (null) name still
				// passes here, but savePlaylist then rejects it with ERROR_SAVING.
				final boolean lSaveAfterExpanding =
						(!("".equals(lSaveFileName))) &&
						aIntent.getBooleanExtra("com.ixtabex.khalid_aljalil.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				Playlist lPlaylist;
				// A CANCEL received before this intent started skips the expansion entirely.
				// Either way a cancel is reported once, below, as for a load.
				if (cancelled) {
					lPlaylist = null;
				} else {
					lPlaylist = expandPlaylist(lBasePlaylist, lResIdFiles, lResIdTitles, lResIdDescriptions, lResIdTypes);
				}
				
				if (cancelled || ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
					
					setStatus(ManagerStatus.CANCELLED_EXPANDING);
					broadcastError(null, lPlaylistId);
					
				} else if (lPlaylist != null) {
					// expandedPlaylist was expanded successfully
					
					setStatus(ManagerStatus.EXPANDED);
					
					// Broadcast the expanded Playlist
					if (lPlaylist != null) {
						Intent lIntent = new Intent();
						lIntent.setAction("com.ixtabex.khalid_aljalil.Audio151163.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						lIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			
						// Replaced before the broadcast so receivers reading getCurrentPlaylist
						// see the expanded playlist.
						currentPlaylist = lPlaylist;
						
		    			lIntent.putExtra("com.ixtabex.khalid_aljalil.PlaylistManager.extra.PLAYLIST_ID", lPlaylist.id);
						sendBroadcast(lIntent);
					}
					
					// Save the expanded Playlist if requested
					if (lSaveAfterExpanding) {
						// Runs on the same worker thread after the broadcast, moving the status on
						// to SAVING and then SAVED or ERROR_SAVING.
						savePlaylist(lPlaylist, lSaveFileName);
					}
					
				} else {
					// Failed to expand the Playlist
					
					setStatus(ManagerStatus.ERROR_EXPANDING);
					broadcastError(null, lPlaylistId);
				}
				
			} else {
				// Failed to expand the Playlist
				
				setStatus(ManagerStatus.ERROR_EXPANDING);
				// With no base playlist there is neither a file name nor an id to report.
				broadcastError(null, null);
			}
			
		} else if ("com.ixtabex.khalid_aljalil.Audio151163.PlaylistManager.action.SAVE".equals(lAction)) {
			setStatus(ManagerStatus.SAVING);

			// Save current playlist
			String lFileName = aIntent.getStringExtra("com.ixtabex.khalid_aljalil.PlaylistManager.extra.FILENAME");
			// Writes whatever currentPlaylist holds at this moment; null leads to ERROR_SAVING.
			savePlaylist(currentPlaylist, lFileName);
			
		} else if ("com.ixtabex.khalid_aljalil.Audio151163.PlaylistManager.action.CANCEL".equals(lAction)) {
			// Cancelling is handled in onStartCommand
		}
	}
	
	
	/**
	 * Stores the PlaylistFile in the field first so onStartCommand or onDestroy can flag it
	 * CANCELLED while read() runs. Returns null with NOT_FOUND, STALE or ERROR_LOADING set, or the
	 * playlist with FRESH set.
	 */
	private Playlist loadPlaylist(String aFileName, long aMaxAgeMilliSec) {
		playlistFile = new Playlist.PlaylistFile();
		Playlist lPlaylist = null;
		
		if (playlistFile != null) {
			
			try {
				// Taken before the read, so the age is measured from when the request started
				// rather than after a slow read.
				final long lCurrentTime = System.currentTimeMillis();
				playlistFile.read(this, aFileName);
				
				if (playlistFile.isCancelled() ||
						(playlistFile.state == Playlist.PlaylistFile.FileState.FAILED)) {
					
					lPlaylist = null;
					
				} else {
					final long lFileAge = (lCurrentTime - playlistFile.timestamp);
					// A max age of zero or less turns off the age check, so any timestamp is
					// accepted.
					if (aMaxAgeMilliSec > 0) {
						// A negative age means the timestamp is in the future, and that also
						// counts as stale. For example, with the default of a day (DAY_IN_MILLIS),
						// a file written 25 hours ago has an age of 90000000 ms, so it is
						// STALE and null is returned.
						if ((lFileAge < 0) || (lFileAge > aMaxAgeMilliSec)) {
							setStatus(ManagerStatus.STALE);
							return null;
						}
					}
					
					lPlaylist = new Playlist(playlistFile, this);
					setStatus(ManagerStatus.FRESH);
					
				}
				
			} catch (FileNotFoundException e) {
				setStatus(ManagerStatus.NOT_FOUND);
				
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(ManagerStatus.ERROR_LOADING);
			}
		}
		
		return lPlaylist;
	}
	
	private Playlist expandPlaylist(Playlist aBasePlaylist, int aFilesResId, int aTitlesResId, int aDescriptionsResId, int aTypesResId) {
		if (aBasePlaylist == null) return null;
		
		Resources lRes = getResources();
		if (lRes == null) return null;
		
		// Kept in the field before the blocking generate step so a CANCEL can call cancel() on it
		// meanwhile.
		playlistBuilder = new Playlist.PlaylistBuilder(aBasePlaylist.id, aBasePlaylist.playlistType);
		if (playlistBuilder == null) return null;
		
		final String[] lAudioFiles = lRes.getStringArray(aFilesResId);
		final String[] lTitles = lRes.getStringArray(aTitlesResId);
		final String[] lDescriptions = lRes.getStringArray(aDescriptionsResId);
		final String[] lTypes = lRes.getStringArray(aTypesResId);
		
		final Playlist.PlaylistBuilder lBuilder = playlistBuilder;
		// Metadata comes from the base playlist; only the tracks come from the four resource
		// arrays.
		lBuilder.expirationDate = aBasePlaylist.expirationDate;
		lBuilder.title = aBasePlaylist.title;
		lBuilder.description = aBasePlaylist.description;
		lBuilder.trackType = aBasePlaylist.trackType;
		
		// The result is returned even after a cancel; the caller checks isCancelled on the builder
		// to decide what to report.
		return lBuilder
				.generateFromResources(
						lAudioFiles, lTitles,
						lDescriptions, lTypes)
				.createPlaylist();
	}
	
	/**
	 * A null playlist or a null or empty name skips the write and falls through to ERROR_SAVING
	 * with a broadcast.
	 */
	private void savePlaylist(Playlist aPlaylist, String aFileName) {
		if ((aPlaylist != null) &&
				(aFileName != null) && !("").equals(aFileName)) {
			
			// Set again here because the EXPAND path arrives with EXPANDED; while the status is
			// SAVING, onDestroy does not flag the file as cancelled.
			setStatus(ManagerStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(aPlaylist);
			
			try {
				if (playlistFile != null) {
					DataOutputStream lOutStream = null;
					playlistFile.state = Playlist.PlaylistFile.FileState.WRITING;
					
					try {
		    			lOutStream = new DataOutputStream(
								new BufferedOutputStream(openFileOutput(aFileName, Context.MODE_PRIVATE)));
		    			
						playlistFile.write(lOutStream);
						playlistFile.state = Playlist.PlaylistFile.FileState.DONE;
						
					} catch (IOException e) {
						// Marked FAILED before rethrowing so the file state matches the outcome;
						// the outer catch then leads to ERROR_SAVING.
						playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;
						throw e;
						
					} finally {
						// Close runs even when flush throws; an IOException from either reaches
						// the outer catch.
						if (lOutStream != null) {
							try {
								lOutStream.flush();
							} finally {
								lOutStream.close();
							}
						}
					}
					
					setStatus(ManagerStatus.SAVED);
					
					Intent lIntent = new Intent();
					lIntent.setAction("com.ixtabex.khalid_aljalil.Audio151163.PlaylistManager.broadcast.PLAYLIST_SAVED");
					lIntent.addCategory(Intent.CATEGORY_DEFAULT);
					lIntent.putExtra("com.ixtabex.khalid_aljalil.PlaylistManager.extra.FILENAME", aFileName);
					sendBroadcast(lIntent);
				}
				// Reached only after a successful write, skipping the error report below.
				return;
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(ManagerStatus.ERROR_SAVING);
		broadcastError(aFileName, null);
	}
	
	
	/**
	 * Runs on the main thread for every start request before the intent is queued, so CANCEL takes
	 * effect while the worker is still busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent aIntent, int flags, int aStartId) {
		if (aIntent == null) {
			return super.onStartCommand(aIntent, flags, aStartId);
		}
		
		if ("com.ixtabex.khalid_aljalil.Audio151163.PlaylistManager.action.CANCEL".equals(aIntent.getAction())) {
			// The flag and the flagged file or builder are what onHandleIntent checks to report a
			// cancel.
			cancelled = true;
			
			if (playlistFile != null) playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			if (playlistBuilder != null) playlistBuilder.cancel();
			
			// Stopping leads to onDestroy; the intent is still passed to super below and reaches
			// onHandleIntent, where CANCEL does nothing.
			stopSelf();
		}
		
		return super.onStartCommand(aIntent, flags, aStartId);
	}
}
