/*
 * Runs playlist work on an IntentService worker thread. Load reads a stored playlist through
 * PlaylistStore and checks its age; expand builds a full playlist from string-array resources
 * through PlaylistExpander, using the current playlist as its header; save writes the current
 * playlist. Every step records a PlaylistStatus in a preferences file through setStatus() and
 * announces its outcome with a local broadcast, and AudioService is told directly of loads and
 * expansions. Cancel is caught on the main thread and reaches the worker through volatile flags on
 * the service, the store and the expander.
 */
package com.alvaza.lagubudidoremioffline.donate;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.alvaza.lagubudidoremioffline.donate.Playlist.PlaylistExpander;
import com.alvaza.lagubudidoremioffline.donate.Playlist.PlaylistExpander.ExpanderState;
import com.alvaza.lagubudidoremioffline.donate.Playlist.PlaylistStore;
import com.alvaza.lagubudidoremioffline.donate.Playlist.PlaylistStore.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled one at a time in arrival order, so an expand queued after a load sees
 * whatever that load stored in currentPlaylist.
 */
public class PlaylistManager extends IntentService {

    /**
     * Shared by every instance of the service, so it outlives stopSelf() for as long as the
     * process lives. Load and expand replace it only on an outcome that is not cancelled. Expand
     * reads it as its input.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Both fields are volatile because onStartCommand() runs on the main thread while
     * onHandleIntent() runs on the worker thread. Once cancelled is set, it stays true for the
     * rest of this instance's life.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled = false;

    // Playlist loading
    public static final String ACTION_LOAD =
    	"com.alvaza.lagubudidoremioffline.donate.Audioplayer_1595334505_b76f92ad1f.PlaylistManager.action.LOAD";

    // Basic playlist expanding without a separate save request
    public static final String ACTION_EXPAND =
    	"com.alvaza.lagubudidoremioffline.donate.Audioplayer_1595334505_b76f92ad1f.PlaylistManager.action.EXPAND";

    // Basic playlist save request
    public static final String ACTION_SAVE =
    	"com.alvaza.lagubudidoremioffline.donate.Audioplayer_1595334505_b76f92ad1f.PlaylistManager.action.SAVE";

    // Cancels the running load or expand
    public static final String ACTION_CANCEL =
    	"com.alvaza.lagubudidoremioffline.donate.Audioplayer_1595334505_b76f92ad1f.PlaylistManager.action.CANCEL";

    // Value: a String.. the filename to which we use to save/write the playlist to
    public static final String EXTRA_FILENAME =
    	"com.alvaza.lagubudidoremioffline.donate.PlaylistManager.extra.FILENAME";

    // Value: Long.. maximum age in *milliseconds* for a stored playlist - 24 hours by default,
    // use <= 0 for no limit
    public static final String EXTRA_MAX_AGE_MILLISECS =
    	"com.alvaza.lagubudidoremioffline.donate.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Value: Boolean.. if true, save the playlist after it has been expanded.
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
    	"com.alvaza.lagubudidoremioffline.donate.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Values: Integer.. resource ids of the string arrays used to expand a playlist.
    public static final String EXTRA_FILES_RES_ID =
    	"com.alvaza.lagubudidoremioffline.donate.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
    	"com.alvaza.lagubudidoremioffline.donate.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
    	"com.alvaza.lagubudidoremioffline.donate.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
    	"com.alvaza.lagubudidoremioffline.donate.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID =
    	"com.alvaza.lagubudidoremioffline.donate.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Carries status.name() on NOT_LOADED and ERROR broadcasts, so receivers can turn it back into
     * a PlaylistStatus with valueOf().
     */
    public static final String EXTRA_STATUS =
    	"com.alvaza.lagubudidoremioffline.donate.PlaylistManager.extra.STATUS";

    // Name of a "pref" file...
    public static final String PREF_FILE = "com.alvaza.lagubudidoremioffline.donate.Audioplayer_1595334505_b76f92ad1f.PlaylistManager";

    // Preference keys...
    public static final String KEY_STATUS = "STATUS";

    //Broadcasts....
    public static final String BROADCAST_PLAYLIST_LOADED =
    	PREF_FILE.concat(".broadcast.PLAYLIST_LOADED");
    /**
     * Sent when a load ends without a playlist and without being cancelled; EXTRA_STATUS tells a
     * stale playlist from a missing or unreadable one.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
    	PREF_FILE.concat(".broadcast.PLAYLIST_NOT_LOADED");
    public static final String BROADCAST_PLAYLIST_EXPANDED =
    	PREF_FILE.concat(".broadcast.PLAYLIST_EXPANDED");
    public static final String BROADCAST_PLAYLIST_SAVED =
    	PREF_FILE.concat(".broadcast.PLAYLIST_SAVED");
    /**
     * Covers a bad filename, a cancelled load or expand, a failed expand and a failed save.
     * EXTRA_STATUS names which one, and the filename and playlist id extras are added only when
     * known.
     */
    public static final String BROADCAST_ERROR =
    	PREF_FILE.concat(".broadcast.ERROR");

    /**
     * A max age of this value or lower turns the staleness check in loadPlaylist() off.
     */
    private static final long NO_PLAYLIST_AGE_LIMIT = 0;
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms (24 hours), which still fits in an int before widening
     * to long.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE = 1000 * 60 * 60 * 24;

    /**
     * Set in onCreate(), before any intent is handled, so the broadcast helpers use it without a
     * null check.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Helper for loading and saving playlists
    private volatile PlaylistStore playlistStore;

    /**
     * Created anew for each expand and kept after it ends. The load branch also checks it, so its
     * cancelled state carries into later loads on this instance.
     */
    private volatile PlaylistExpander playlistExpander;

    /**
     * Same prefix that all the BROADCAST_ actions start with.
     */
    public static String getActionPrefix () {
        return PREF_FILE + ".";
    }

    /**
     * IntentService needs a no-argument constructor here; the name passed to super names its
     * worker thread.
     */
    public PlaylistManager () {
        super("PlaylistManager");
    }

    @Override
    public void onCreate () {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // Cancel is acted on here because onHandleIntent() handles intents one at a time. A queued
        // cancel would only arrive after the running load or expand had finished. The intent is
        // still passed to super and later reaches onHandleIntent() as a no-op.
        if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            // Set first, so an expand that has not yet built its expander sees the flag and stops
            // before reading resources.
            cancelled = true;

            if (null != playlistStore) {
                playlistStore.state = LoaderState.CANCELLED;
            }

            if (null != playlistExpander ){
                playlistExpander.cancel();
            }

            // stopSelf() takes no start id, so requests already queued do not hold back the stop;
            // onDestroy() then cancels any store or expander still pending or running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy () {
        // A store that is actively saving is left to finish
        if (PlaylistStatus.SAVING != status
            	&& null != playlistStore && 
            	(LoaderState.PENDING == playlistStore.state
            		|| LoaderState.RUNNING == playlistStore.state)) {
            playlistStore.state = LoaderState.CANCELLED;
        }

        // The expander gets no SAVING exception because a save after expanding runs through a
        // separate PlaylistStore.
        if (null != playlistExpander &&
            	(ExpanderState.PENDING == playlistExpander.state
            		|| ExpanderState.RUNNING == playlistExpander.state)) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        if (null != intent) {
        	final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
            	// LOADING is written before the filename check, so readers see it even for a
            	// request that fails at once.
            	setStatus(PlaylistStatus.LOADING);

                final String filename = 
                	intent.getStringExtra(EXTRA_FILENAME);
                // Absent extra means 86,400,000 ms; createLoadIntent() passes 0 instead.
                final long maxAgeMillis = 
                	intent.getLongExtra(
                		EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE);

                // A null or empty name never reaches the store; listeners get ERROR_LOADING with
                // no filename extra.
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                } else {
                	Playlist loadedPlaylist = loadPlaylist(
                		filename, maxAgeMillis);

                	// Cancellation is checked after the load returns. A cancel from the service
                	// flag, the store or the expander all turn the result into CANCELLED_LOADING,
                	// even if a playlist was read.
                	if (! cancelled 
                			&& (null == playlistStore 
                					|| ! playlistStore.isCancelled()) 
                			&& (null == playlistExpander
                					|| ! playlistExpander.isCancelled())) {
                        if (null != loadedPlaylist) {
                            final Intent broadcastIntent =
                            	new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // On the load path currentPlaylist changes only here, after the cancel
                            // checks, so a cancelled or failed load keeps the previous playlist.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            // Only the filename and id travel in the broadcast; receivers reach
                            // the playlist itself through currentPlaylist.
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            // Notify listeners that the playlist was either out-of-date (too old)
                            // or not properly found or loaded..
                            final Intent broadcastIntent =
                            	new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING as set by
                            // loadPlaylist(). It is still LOADING when the store ended FAILED
                            // without throwing.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // This overwrites any FRESH status that loadPlaylist() had already set.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);

            	// Expanding needs a playlist already loaded or set through setCurrentPlaylist();
            	// otherwise it ends in ERROR_EXPANDING at the bottom.
            	Playlist basicPlaylist = currentPlaylist;
            	// Stays null unless build() runs to the end without being cancelled.
            	Playlist expandedPlaylist = null;
        		// Declared outside the null check so the error broadcasts below can include the id
        		// once it is known.
        		String playlistId = null;

            	if (null != basicPlaylist) {
            		playlistId = basicPlaylist.id;

	                // A missing id defaults to 0, which is never a valid resource id, so all four
	                // array ids must be supplied before getStringArray() is reached.
	                final int filesResId =
	                	intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int titlesResId =
	                	intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descriptionsResId =
	                	intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResId =
	                	intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    	        final String playlistFilename =
	    	        	intent.getStringExtra(EXTRA_FILENAME);
	    	        // Only an empty name is excluded here; a null name with the flag set reaches
	    	        // savePlaylist() and ends in ERROR_SAVING.
	    	        final boolean saveAfterExpand =
	    	        		! "".equals(playlistFilename)
		    	            	&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

	    	        // Tested once before the resources are read; a cancel that arrives later
	    	        // reaches the build through the expander instead.
	    	        if (cancelled) {
	    	        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);

	            		broadcastError(null, basicPlaylist.id);
	    	        } else {
	    	            Resources res =
	    	            	getResources();

	    	            if (null != res) {
	    	            	// Stored in the field before building, so onStartCommand() and
	    	            	// onDestroy() can cancel this build from the main thread.
	    	            	playlistExpander =
	    	            		new PlaylistExpander(
	    	            			basicPlaylist.id,
	    	            			basicPlaylist.name);

	    	            	if (null != playlistExpander) {
			    	            // All four arrays are read before building; each of the last three
			    	            // needs at least as many entries as files, because build() indexes
			    	            // them by the file's position.
			    	            String[] files =
			    	            	res.getStringArray(filesResId);
			    	            String[] titles =
			    	            	res.getStringArray(titlesResId);
			    	            String[] descriptions =
			    	            	res.getStringArray(descriptionsResId);
			    	            String[] trackTypes =
			    	            	res.getStringArray(trackTypesResId);

		    	            	// Set any other fields
		    	            	playlistExpander.title = basicPlaylist.title;
		    	            	playlistExpander.imagePath = basicPlaylist.imagePath;
		    	            	playlistExpander.description = basicPlaylist.description;
		    	            	playlistExpander.source = basicPlaylist.source;

		    	            	// build() tests cancellation between tracks and returns null once
		    	            	// cancelled, which leaves expandedPlaylist null.
		    	            	expandedPlaylist =
		    	            		playlistExpander
		    	            			.setTracks(files, titles, descriptions, trackTypes)
		    	            			.build();
	    		    		}
	                	}
	    	        }

		    		// Cancellation is tested before the result so a cancelled expander reports
		    		// CANCELLED_EXPANDING even if build() returned a playlist.
		    		if (null != playlistExpander && playlistExpander.isCancelled()) {
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);

		        		broadcastError(null, playlistId);
		        	} else if (null != expandedPlaylist) {
		        		setStatus(PlaylistStatus.EXPANDED);

		        		// Receives the expanded playlist; currentPlaylist is replaced only below.
		        		AudioService.onPlaylistExpanded(expandedPlaylist);

		                Intent broadcastIntent = new Intent();
		                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                currentPlaylist = expandedPlaylist;
		                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

		                localBroadcastManager.sendBroadcast(broadcastIntent);

		                // Saving runs after the EXPANDED status and broadcast, so status then
		                // moves on to SAVING and SAVED or ERROR_SAVING.
		                if (saveAfterExpand) {
			                // The save uses the expanded playlist directly, not currentPlaylist.
			                savePlaylist(expandedPlaylist, playlistFilename);
		                }
		            } else if (! cancelled) {
		        		// The cancelled test above keeps a request already reported as
		        		// CANCELLED_EXPANDING by the early check from also reporting this error.
		        		setStatus(PlaylistStatus.ERROR_EXPANDING);

		        		broadcastError(null, playlistId);
		        	}
            	} else {
            		// With no current playlist there is nothing to expand and no id to report.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);

            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// Set here as well as inside savePlaylist(), so readers and onDestroy() see SAVING
            	// from the start of the request.
            	setStatus(PlaylistStatus.SAVING);

                // The filename may be null; savePlaylist() turns that, or a missing current
                // playlist, into ERROR_SAVING.
                savePlaylist(currentPlaylist,
                	intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, failed or cancelled; the
     * status explains which. The store is kept in a field so onStartCommand() and onDestroy() can
     * cancel it.
     */
    private Playlist loadPlaylist (String filename, long maxAgeMillis) {
    	Playlist playlist = null;

    	// A new store for each load; the field is replaced before load() runs, so a cancel reaches
    	// this exact instance.
    	playlistStore = new PlaylistStore();

    	if (null != playlistStore) {
			try {
		    	// Taken before loading so the time spent reading does not count toward the age.
		    	long now = System.currentTimeMillis();

				// load() moves the store to RUNNING and ends it FINISHED, FAILED or CANCELLED;
				// only FileNotFoundException and other IOExceptions leave through the catch
				// blocks.
				playlistStore.load(this, filename);

				if (! playlistStore.isCancelled()
						&& ! LoaderState.FAILED.equals(playlistStore.state)) {
					long age = now - playlistStore.timestamp;

					// A timestamp in the future (age < 0) counts as stale. Example: max age
					// 86,400,000 and a store written 25 hours earlier gives age 90,000,000, so
					// STALE.
					if (maxAgeMillis > NO_PLAYLIST_AGE_LIMIT
							&& (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Copies the store's header and track list into a new Playlist.
						playlist = new Playlist(playlistStore, this);

						setStatus(PlaylistStatus.FRESH);

		            	// AudioService is told here, before onHandleIntent() checks for
		            	// cancellation or sets currentPlaylist.
		            	AudioService.onPlaylistLoaded(playlist);
	            	}
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException one, because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
    }

    /**
     * Written both to the field and to preferences so readStatus() in other components sees it.
     */
    private void setStatus (PlaylistStatus newStatus) {
        // status is volatile, so onDestroy() on the main thread sees SAVING while the worker is
        // saving.
        status = newStatus;

        saveStatus(KEY_STATUS, newStatus);
    }


    private void savePlaylist (Playlist playlist, String filename) {
        // Example: a SAVE with no filename extra gives null here, so the status is ERROR_SAVING
        // and the error broadcast carries no filename.
        if (null == playlist || null == filename || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        } else {
        	// Set again here because the expand path calls this directly while the status is still
        	// EXPANDED.
        	setStatus(PlaylistStatus.SAVING);

            // Replaces the load store; onDestroy() leaves this one alone while status is SAVING.
            playlistStore = new PlaylistStore(playlist);

            if (null != playlistStore) {
	            try {
	                // save() throws only IOException, including a wrapped JSONException, so the
	                // one catch covers both write and encoding failures.
	                playlistStore.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

	                broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();

		            setStatus(PlaylistStatus.ERROR_SAVING);

					broadcastError(filename, null);
				}
            }
        }
    }

    private void broadcastSaved (String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Always written under KEY_STATUS, so only the latest status is kept.
     */
    private void saveStatus (String key, PlaylistStatus status) {
        SharedPreferences pref =
        	getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);

        if (null != pref) {
	        SharedPreferences.Editor prefEditor =
	        	pref.edit();

	        if (null != prefEditor) {
	        	prefEditor.putString(key, status.name());

	        	// commit() writes synchronously, which is acceptable on the worker thread. It
	        	// means readStatus() sees the new value as soon as setStatus() returns.
	        	prefEditor.commit();
	        }
        }
    }

    /**
     * Reads the status field at send time, so each caller sets the status first; every call site
     * does so just before.
     */
    private void broadcastError (String filename, String playlistId) {
      final Intent broadcastIntent =
          new Intent();

      broadcastIntent.setAction(BROADCAST_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_STATUS, status.name());

      if (null != filename) {
    	  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      }
      if (null != playlistId) {
    	  broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }

      localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The current playlist, either as loaded or as expanded.
     */
    static Playlist getCurrentPlaylist () {
    	return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that a later expand or save will use, replacing whatever
     * a load or expand left.
     */
    static void setCurrentPlaylist (Playlist playlist) {
    	currentPlaylist = playlist;
    }

    /**
     * Stored values come only from name() in saveStatus(). Renaming a PlaylistStatus constant
     * makes valueOf() throw on a value saved earlier.
     */
    static PlaylistStatus readStatus (ContextWrapper contextWrapper) {
    	// UNKNOWN is returned when the preference file holds no status yet, such as before the
    	// first request.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences pref =
        	contextWrapper.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);

        if (null != pref) {
        	if (pref.contains(KEY_STATUS)) {
        		status =
        			PlaylistStatus.valueOf(
        				pref.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        	}
        }

        return status;
    }

    /**
     * @param contextWrapper Has access to read the sharedPreferences for status
     * @return true if we expect to be either actively loading or expanding 
     * a playlist
     */
    static boolean isLoading (ContextWrapper contextWrapper) {
    	// EXPANDING also counts as loading.
    	PlaylistStatus currentStatus = readStatus(contextWrapper);

    	if (PlaylistStatus.LOADING == currentStatus
    		|| PlaylistStatus.EXPANDING == currentStatus) {
    		return true;
    	} else {
    		return false;
    	}
    }

    /**
     * Reads the stored status, so it reflects the last setStatus() from any instance of the
     * service rather than checking the worker directly.
     */
    static boolean isExpanding (ContextWrapper contextWrapper) {
    	if (PlaylistStatus.EXPANDING == readStatus(contextWrapper)) {
    		return true;
    	} else {
    		return false;
    	}
    }

    /**
     * @return true if we expect to be either actively saving or expanding
     * a playlist
     */
    static boolean isSaving (ContextWrapper contextWrapper) {
    	// EXPANDING also counts as saving, because an expand may end in a save.
    	PlaylistStatus currentStatus = readStatus(contextWrapper);

    	if (PlaylistStatus.SAVING == currentStatus
    		|| PlaylistStatus.EXPANDING == currentStatus) {
    		return true;
    	} else {
    		return false;
    	}
    }

    /**
     * Loads started through this helper pass no age limit, so they never end STALE.
     */
    static Intent createLoadIntent (Context context, String filename) {
		// Targets this service class directly, so the load runs in PlaylistManager's
		// onHandleIntent().
		Intent intent =
			new Intent(context, PlaylistManager.class);
	
		intent.setAction(PlaylistManager.ACTION_LOAD);
		intent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
		// The constant is a long, so the long overload of putExtra() stores it and getLongExtra()
		// in onHandleIntent() returns 0 rather than DEFAULT_MAX_PLAYLIST_AGE.
		intent.putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
    			PlaylistManager.NO_PLAYLIST_AGE_LIMIT);
	
	    return intent;
	}

}
