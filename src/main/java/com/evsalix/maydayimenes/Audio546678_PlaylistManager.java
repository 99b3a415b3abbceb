/*
 * Runs playlist requests one at a time on the IntentService worker thread: LOAD reads a saved
 * playlist file, EXPAND builds a new playlist from string-array resources, and SAVE writes a
 * playlist to a private file. Each step is written to SharedPreferences so other components can
 * query it through the static readStatus helpers, and results are sent as local broadcasts. The
 * static currentPlaylist links the actions: a successful LOAD or EXPAND replaces it, and both
 * EXPAND and SAVE read it, so one of those or setCurrentPlaylist must run first. A CANCEL intent
 * is caught in onStartCommand on the main thread, which sets a flag and cancels the in-flight file
 * or expander that the worker thread is using.
 */
package com.evsalix.maydayimenes;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio546678_PlaylistManager extends IntentService {
    /**
     * Shared prefix of the action strings below, returned by getActionPrefix; the EXTRA_ keys do
     * not start with it.
     */
    private static final String ACTION_PREFIX = "com.evsalix.maydayimenes.Audio546678.PlaylistManager.";
    private static final String ACTION_LOAD = "com.evsalix.maydayimenes.Audio546678.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.evsalix.maydayimenes.Audio546678.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.evsalix.maydayimenes.Audio546678.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.evsalix.maydayimenes.Audio546678.PlaylistManager.action.CANCEL";
    private static final String ACTION_BROADCAST_ERROR = "com.evsalix.maydayimenes.Audio546678.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.evsalix.maydayimenes.Audio546678.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.evsalix.maydayimenes.Audio546678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.evsalix.maydayimenes.Audio546678.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.evsalix.maydayimenes.Audio546678.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_FILENAME = "com.evsalix.maydayimenes.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.evsalix.maydayimenes.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.evsalix.maydayimenes.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.evsalix.maydayimenes.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.evsalix.maydayimenes.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.evsalix.maydayimenes.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evsalix.maydayimenes.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evsalix.maydayimenes.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evsalix.maydayimenes.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * 86400000 ms is 24 hours; used only when a LOAD intent has no max-age extra, and
     * createLoadIntent always puts 0.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    private static final String SHARED_PREFERENCES_NAME = "com.evsalix.maydayimenes.Audio546678.PlaylistManager";
    private static final String SHARED_PREFERENCE_KEY_STATUS = "STATUS";
    /**
     * Static, so the playlist outlives a single service instance within the process and can be
     * read or replaced by other classes through the getter and setter.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread; nothing here resets it, so it stays true for the rest of this
     * instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the value last persisted by setStatus; the error and not-loaded broadcasts read it
     * for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Held in fields rather than locals so onStartCommand and onDestroy can reach the operation
     * running on the worker thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio546678_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audio546678_PlaylistManager");
    }

    // A max age of 0 loads the file regardless of its age.
    static Intent createLoadIntent(Context context, String fileName) {
        // The explicit component class makes the intent start only this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio546678_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before any intent is handled; the broadcasts stay inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load or save in progress is marked cancelled unless the service status is SAVING, so a
        // save started by savePlaylist is left to finish its write.
        if ((status != PlaylistStatus.SAVING)
                && (playlistFile != null)
                && ((playlistFile.state == Playlist.PlaylistFile.State.LOADING)
                || (playlistFile.state == Playlist.PlaylistFile.State.SAVING))) {
            playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        // Only an expander that has not finished is cancelled; a completed one is left as it is.
        if ((playlistExpander != null)
                && ((playlistExpander.state == Playlist.PlaylistExpander.State.PENDING)
                || (playlistExpander.state == Playlist.PlaylistExpander.State.RUNNING))) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Persisted first so isLoadingOrExpanding reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if ((fileName == null) || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    final Playlist playlist = loadFile(fileName, maxAgeMillis);

                    // Checked before the result, so a cancel or a cancelled expander left from an
                    // earlier EXPAND on this instance reports CANCELLED_LOADING, even if a playlist
                    // was loaded; a file that could not be read keeps ERROR_LOADING.
                    if (cancelled
                            || (playlistFile != null) && playlistFile.hasError()
                            || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        // loadFileIfFileExists may already have set ERROR_LOADING on an
                        // IOException; any other status, for example FRESH or NOT_FOUND, is
                        // replaced by CANCELLED_LOADING.
                        setStatus((status == PlaylistStatus.ERROR_LOADING) ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        // broadcastLoaded also makes this the current playlist before notifying
                        // receivers.
                        broadcastLoaded(fileName, playlist);
                    } else {
                        // Reached for NOT_FOUND or STALE; the broadcast carries that status so
                        // receivers can tell them apart.
                        broadcastNotLoaded(fileName);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Copied to a local so the whole request uses one playlist even if
                // setCurrentPlaylist replaces the static field meanwhile.
                final Playlist playlistToExpand = currentPlaylist;
                final String playlistId = (playlistToExpand != null) ? playlistToExpand.playlistId : null;

                if (playlistToExpand != null) {
                    Playlist newPlaylist = null;
                    // The four ids must be supplied: 0 is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so with the flag set, savePlaylist
                    // receives null and reports ERROR_SAVING.
                    final boolean saveToFile = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Checked before any resources are read, so a cancel queued before this
                    // request skips the expansion.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.playlistId);
                        newPlaylist = null;
                    } else if (playlistToExpand != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expand() runs, so a CANCEL arriving on
                            // the main thread can call cancel() on it mid-expansion.
                            playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.playlistId, playlistToExpand.fileName);
                            if (playlistExpander != null) {
                                final Playlist.PlaylistExpander expander = playlistExpander;
                                // The new playlist keeps the title, description, author and
                                // category of the one being expanded.
                                expander.title = playlistToExpand.title;
                                expander.description = playlistToExpand.description;
                                expander.author = playlistToExpand.author;
                                expander.category = playlistToExpand.category;
                                // Arrays are passed in the order files, titles, descriptions,
                                // track types; the resulting playlist is taken from the object
                                // expand() returns.
                                newPlaylist = expander.expand(resources.getStringArray(filesResId),
                                        resources.getStringArray(titlesResId),
                                        resources.getStringArray(descriptionsResId),
                                        resources.getStringArray(trackTypesResId))
                                        .getPlaylist();
                            }
                        }
                    }

                    // Checked after expand() returns, so a cancel during expansion is reported
                    // even if a playlist was built.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (newPlaylist != null) {
                            // Order matters: AudioService is told first, then broadcastExpanded
                            // replaces the current playlist, and only then is the optional save
                            // run, which moves the status on to SAVING and SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(newPlaylist);
                            broadcastExpanded(newPlaylist);

                            if (saveToFile) {
                                savePlaylist(newPlaylist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // No current playlist exists, so the error broadcast carries neither a
                    // filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again itself; a null current playlist or an empty name
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here because IntentService queues intents, and onHandleIntent would see this one
        // only after the running request ends.
        if ((intent != null)
                && ACTION_CANCEL.equals(intent.getAction())) {

            cancelled = true;

            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // super.onStartCommand still queues this intent; onHandleIntent then ignores it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadFile(String fileName, long maxAgeMillis) {
        // A fresh PlaylistFile per load, kept in the field, so a cancel marks the file currently
        // being read.
        playlistFile = new Playlist.PlaylistFile();

        return (playlistFile == null) ? null : loadFileIfFileExists(fileName, maxAgeMillis);
    }

    private Playlist loadFileIfFileExists(String fileName, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        try {
            // Time is taken before reading, so the age is measured from when the load started, not
            // when it ended.
            final long timeNow = System.currentTimeMillis();
            playlistFile.load(this, fileName);
            if (playlistFile.hasError() || (playlistFile.state == Playlist.PlaylistFile.State.ERROR)) {
                return null;
            }
            final long fileAgeMillis = timeNow - playlistFile.savedAtMillis;
            // Example: with a max age of 86400000 and a file saved 90000000 ms ago, the age
            // exceeds the limit and the file is STALE; a negative age, from a save time later than
            // now, is also stale, and a max age of 0 skips the check.
            if ((maxAgeMillis > 0)
                    && ((fileAgeMillis < 0)
                    || (fileAgeMillis > maxAgeMillis))) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            loadedPlaylist = new Playlist(playlistFile, this, (byte) 0);
            setStatus(PlaylistStatus.FRESH);
            // The current playlist is not set here; that happens in broadcastLoaded, and only when
            // no cancel is detected.
            AudioService.onPlaylistLoaded(loadedPlaylist);
        } catch (FileNotFoundException e) {
            // Caught before IOException, its parent class, so a missing file is reported as
            // NOT_FOUND rather than as a load error.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return loadedPlaylist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        if ((prefs != null)
                && prefs.contains(SHARED_PREFERENCE_KEY_STATUS)) {
            // setStatus stores name(), so the value maps back to the enum; valueOf would throw
            // IllegalArgumentException for any other string.
            status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // These helpers read the persisted status, so they work from any component without access
        // to the service instance.
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // commit() writes synchronously, so the persisted status is updated before the broadcast
        // that follows is sent.
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFERENCE_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which operation failed and whether it was cancelled;
        // filename and playlist id are added only when known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastLoaded(String fileName, Playlist loadedPlaylist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The shared playlist is replaced before the broadcast is sent, so receivers calling
        // getCurrentPlaylist see the loaded one.
        currentPlaylist = loadedPlaylist;
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNotLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist expandedPlaylist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Same ordering as for a load: the expanded playlist becomes current before receivers are
        // notified.
        currentPlaylist = expandedPlaylist;
        intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void savePlaylist(Playlist newPlaylist, String fileName) {
        if ((newPlaylist == null)
                || (fileName == null)
                || "".equals(fileName)) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field while writing; onDestroy leaves it unmarked because the status is
            // SAVING.
            playlistFile = new Playlist.PlaylistFile(newPlaylist);
            if (playlistFile != null) {
                try {
                    DataOutputStream out = null;
                    try {
                        playlistFile.state = Playlist.PlaylistFile.State.SAVING;
                        // MODE_PRIVATE writes to the app's private files directory and replaces
                        // any existing file of that name.
                        out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
                        playlistFile.write(out);
                        playlistFile.state = Playlist.PlaylistFile.State.SAVED;
                    } catch (IOException e) {
                        // The state is marked ERROR and the exception rethrown, so the outer catch
                        // reports ERROR_SAVING; an IOException from flush or close reaches that
                        // catch too.
                        playlistFile.state = Playlist.PlaylistFile.State.ERROR;
                        throw e;
                    } finally {
                        if (out != null) {
                            try {
                                // The nested finally closes the stream even when flush throws.
                                out.flush();
                            } finally {
                                out.close();
                            }
                        }
                    }

                    // Set only after the stream is flushed and closed without error.
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }
}
