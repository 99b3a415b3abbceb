/*
 * Playback service driven by start intents (PLAY, PAUSE, STOP, PREVIOUS, NEXT) and by direct calls
 * from clients bound through a LocalBinder. PLAY resumes the paused item, starts a track of the
 * playlist it holds, or, for a playlist id it does not hold, fires the caller's load PendingIntent
 * and waits. The loaded playlist arrives through onPlaylistLoaded or onPlaylistExpanded and is
 * posted to the main thread. Completion and error both step the playlist and play the index it
 * lands on. Every broadcast carries the DEFAULT category.
 */
package com.evsalix.maydayimenes;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist it is handed, one MediaPlayer per track, and reports every change as a
 * local broadcast. All its work runs on the main thread.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    enum State
    {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_PLAY = "com.evsalix.maydayimenes.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.evsalix.maydayimenes.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.evsalix.maydayimenes.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.evsalix.maydayimenes.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.evsalix.maydayimenes.audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = "com.evsalix.maydayimenes.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.evsalix.maydayimenes.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "com.evsalix.maydayimenes.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.evsalix.maydayimenes.extra.PLAYLIST_LOAD_INTENT";

    /**
     * The created service, for the playlist manager's static hand-over. Read and written on the
     * main thread only.
     */
    private static AudioService instance;

    /**
     * Failed tracks in a row since a track last started, or since a caller reset it. Once every
     * track of the playlist has failed, playback stops instead of moving on.
     */
    int errorCount;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release; it guards every call that needs a
     * prepared player.
     */
    private boolean prepared;
    private State state = State.Stopped;
    private AudioItem currentItem;
    private String title;
    /**
     * Set by a PLAY that names a playlist the service does not hold: once that playlist is handed
     * over, the waiting track starts. Clearing it drops the wait.
     */
    private boolean autoStart;
    /**
     * waitingPlaylistId and waitingTrackIndex keep the PLAY request for as long as autoStart stays
     * set.
     */
    private String waitingPlaylistId;
    private int waitingTrackIndex;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        // Cleared only if it still points to this service, so a newer instance created before this
        // one's onDestroy keeps its place.
        if (instance == this)
        {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent has no action, matches nothing and falls through to START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action))
        {
            // Without an index extra, PLAY uses the playlist's current index, or -1 when no
            // playlist is held.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // The wait starts only for an id that differs from the held playlist's, or for any id
            // while no playlist is held; a PLAY with no id at all uses the current playlist.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId)))
            {
                waitForPlaylist(playlistId, index, intent.getStringExtra(EXTRA_TITLE),
                        intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            }
            else
            {
                // A PLAY for the held playlist cancels any pending wait, so a later hand-over
                // cannot start a different track.
                autoStart = false;
                if (index == -1 && playlist != null)
                {
                    // For index -1 the playlist is reset and advanced once, so the track played is
                    // whichever one advance picks from the start under the current modes.
                    playlist.setCurrentIndex(-1);
                    playlist.advance(Playlist.Advance.MANUAL);
                    index = playlist.getCurrentIndex();
                }
                AudioItem item = playlist != null ? playlist.getItem(index) : null;
                // Playback resumes only when paused on the same item, compared by equals over all
                // fields; otherwise play() rebuilds the player from the beginning, even for the
                // same index.
                if (state == State.Paused && item != null && item.equals(currentItem))
                {
                    player.start();
                    setState(State.Playing);
                }
                else
                {
                    play(index);
                }
            }
        }
        else if (ACTION_PAUSE.equals(action))
        {
            // PAUSE in any other state, Preparing included, is ignored.
            if (state == State.Playing)
            {
                player.pause();
                setState(State.Paused);
            }
        }
        else if (ACTION_STOP.equals(action))
        {
            stop();
        }
        else if (ACTION_PREVIOUS.equals(action))
        {
            // PREVIOUS and NEXT step the playlist and then play whatever index it lands on; with
            // no playlist they do nothing.
            if (playlist != null)
            {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        else if (ACTION_NEXT.equals(action))
        {
            if (playlist != null)
            {
                playlist.advance(Playlist.Advance.MANUAL);
                play(playlist.getCurrentIndex());
            }
        }
        // If the process is killed, the service is not recreated until another start request
        // arrives.
        return START_NOT_STICKY;
    }

    /**
     * The manager calls these two on its worker thread; the playlist is taken on the main thread,
     * and only when it is the one a PLAY waits for.
     */
    static void onPlaylistLoaded(Playlist playlist)
    {
        handOver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist)
    {
        handOver(playlist);
    }

    private static void handOver(final Playlist newPlaylist)
    {
        // Posting to the main looper keeps every read and write of instance, autoStart and the
        // playlist on one thread, so no locking is needed.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                AudioService service = instance;
                // The playlist is dropped unless a PLAY is still waiting for exactly this id;
                // STOP, a later PLAY for the held playlist, a cancelled load intent or
                // setAutoStart(false) each clear autoStart first.
                if (service != null && service.autoStart && newPlaylist != null
                        && newPlaylist.playlistId != null && newPlaylist.playlistId.equals(service.waitingPlaylistId))
                {
                    service.autoStart = false;
                    service.setPlaylist(newPlaylist);
                    service.play(service.waitingTrackIndex);
                }
            }
        });
    }

    private void waitForPlaylist(String playlistId, int index, String waitingTitle, PendingIntent loadIntent)
    {
        // The old player is released at once, so nothing plays while the new playlist loads.
        releasePlayer();
        autoStart = true;
        waitingPlaylistId = playlistId;
        waitingTrackIndex = index;
        if (waitingTitle != null)
        {
            setTitle(waitingTitle);
        }
        setState(State.Preparing);
        try
        {
            // A PLAY with a new playlist id must carry the load PendingIntent, because send is
            // called on it directly; if the intent was cancelled, the wait ends and Stopped is
            // reported.
            loadIntent.send();
        }
        catch (PendingIntent.CanceledException e)
        {
            autoStart = false;
            setState(State.Stopped);
        }
    }

    private void play(int index)
    {
        // The previous player is always released first, so at most one MediaPlayer exists at a
        // time.
        releasePlayer();
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // No item, including the case where no playlist is held, means Stopped and no
        // TRACK_CHANGED broadcast.
        if (item == null)
        {
            setState(State.Stopped);
            return;
        }
        // The index is stored and TRACK_CHANGED is sent before preparing, so listeners see the new
        // track while it is still loading.
        playlist.setCurrentIndex(index);
        currentItem = item;
        setTitle(item.title);
        broadcast(new Intent("com.evsalix.maydayimenes.broadcast.TRACK_CHANGED"));
        setState(State.Preparing);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            if (item.isAsset())
            {
                // Asset paths join the playlist's folder and the item's uri; for example, folder
                // "audio" and uri "a.mp3" open "audio/a.mp3".
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // MediaPlayer keeps its own hold on the data once setDataSource returns, so the
                // asset descriptor can be closed here.
                descriptor.close();
            }
            else
            {
                player.setDataSource(item.uri);
            }
            // prepareAsync returns at once; onPrepared or onError follows on the main thread,
            // where the player was created.
            player.prepareAsync();
        }
        catch (IOException e)
        {
            // A setup failure goes through onError, so it counts toward errorCount and moves on
            // like a playback error.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private void stop()
    {
        autoStart = false;
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
        // prepared is cleared even when there is no player, so getPosition and getDuration read -1
        // afterwards.
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        prepared = true;
        errorCount = 0;
        mp.start();
        setState(State.Playing);
    }

    /**
     * The playlist steps on by its repeat and shuffle modes: ONE_TRACK plays the track again,
     * ALL_TRACKS wraps round, and OFF stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // Also called from onError after the player has been released; stepping and playing work
        // the same either way.
        playlist.advance(Playlist.Advance.AUTOMATIC);
        play(playlist.getCurrentIndex());
    }

    /**
     * A track that fails is reported and passed over as if it had ended, until every track has
     * failed in a row.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        // Example: in a three-track playlist where every track fails, errorCount runs 1, 2, 3; at
        // 3 it is no longer below size(), so the third failure stops playback instead of trying
        // another track.
        errorCount++;
        releasePlayer();
        Intent intent = new Intent("com.evsalix.maydayimenes.broadcast.ERROR");
        // The message uses title, which play() has already set to the failing item's title.
        intent.putExtra("com.evsalix.maydayimenes.extra.ERROR_MESSAGE", getString(R.string.unable_to_play, title));
        broadcast(intent);
        if (errorCount < playlist.size())
        {
            onCompletion(mp);
        }
        else
        {
            setState(State.Stopped);
        }
        // Returning true tells MediaPlayer the error is handled, so it does not also call
        // onCompletion.
        return true;
    }

    private void setState(State newState)
    {
        state = newState;
        Intent intent = new Intent("com.evsalix.maydayimenes.broadcast.STATE_CHANGED");
        intent.putExtra("com.evsalix.maydayimenes.extra.STATE", newState.name());
        // PLAYER_TYPE is always the ordinal of PlayerType.STREAM, whatever the item's source type.
        intent.putExtra("com.evsalix.maydayimenes.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
        broadcast(intent);
    }

    private void setTitle(String newTitle)
    {
        title = newTitle;
        Intent intent = new Intent("com.evsalix.maydayimenes.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.evsalix.maydayimenes.extra.NOW_PLAYING_TEXT", newTitle);
        broadcast(intent);
    }

    private void broadcast(Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    State getState()
    {
        return state;
    }

    Playlist getPlaylist()
    {
        return playlist;
    }

    void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    void setAutoStart(boolean autoStart)
    {
        // Turning auto-start off while a wait is pending reports Stopped; the player itself is
        // left alone.
        if (!autoStart && this.autoStart)
        {
            setState(State.Stopped);
        }
        this.autoStart = autoStart;
    }

    String getPlayAction()
    {
        return ACTION_PLAY;
    }

    String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    String getStopAction()
    {
        return ACTION_STOP;
    }

    String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    String getNextAction()
    {
        return ACTION_NEXT;
    }

    /**
     * In milliseconds, -1 until the track is prepared.
     */
    int getPosition()
    {
        return prepared ? player.getCurrentPosition() : -1;
    }

    int getDuration()
    {
        return prepared ? player.getDuration() : -1;
    }

    boolean isPrepared()
    {
        return prepared;
    }

    boolean isPlaying()
    {
        return state == State.Playing;
    }

    boolean isPaused()
    {
        return state == State.Paused;
    }

    boolean isStopped()
    {
        return state == State.Stopped;
    }

    /**
     * True while the track comes from the network rather than the app's own assets.
     */
    boolean isStreaming()
    {
        // isRemote covers every type but ASSET, so STREAM and PLAYLIST items count too.
        return currentItem != null && currentItem.isRemote();
    }

    String getTitle()
    {
        return title;
    }

    AudioItem getCurrentItem()
    {
        return currentItem;
    }

    void seekTo(int millis)
    {
        // A seek before preparation is dropped with no broadcast.
        if (prepared)
        {
            player.seekTo(millis);
            Intent intent = new Intent("com.evsalix.maydayimenes.broadcast.POSITION_CHANGED");
            intent.putExtra("com.evsalix.maydayimenes.extra.SEEK_POSITION", millis);
            broadcast(intent);
        }
    }

    Playlist.ShuffleMode getShuffleMode()
    {
        // With no playlist, these report SEQUENTIAL and OFF.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        // Without a playlist, the mode is discarded rather than kept for the next playlist.
        if (playlist != null)
        {
            // The new mode applies from the next advance, including the automatic one on
            // completion.
            playlist.repeatMode = repeatMode;
        }
    }
}
