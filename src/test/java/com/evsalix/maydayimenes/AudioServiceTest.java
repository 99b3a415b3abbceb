/*
 * Robolectric tests that drive AudioService with intents and read its state back through getters
 * and the broadcasts it sends. Each test gets a fresh ServiceHost and service, and a local
 * receiver records broadcasts as ACTION or ACTION:value in the order they arrive. The playlist
 * comes from the app's own track arrays: Morning Bells, Evening Chimes, Remote Song and Mayday
 * Radio at indexes 0 to 3. Time moves only when elapse advances the paused main looper, so track
 * ends and errors happen at exact offsets.
 */
package com.evsalix.maydayimenes;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** AudioService driven by intent, and the rules the player bar rests on. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of every extra that the service reads or sends.
     */
    private static final String EXTRA = "com.evsalix.maydayimenes.extra.";
    /**
     * The expander path, which becomes the built playlist's playlistId.
     */
    private static final String PLAYLIST_ID = "Audio546678/playlist_988837_612866_546678";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Entries such as "STATE_CHANGED:Playing", "POSITION_CHANGED:3000" or a bare "TRACK_CHANGED".
     */
    private final List<String> heard = new ArrayList<>();
    private ServiceHost host;
    private AudioService service;

    @Before
    public void setUp() {
        host = new ServiceHost(app);
        service = host.service(AudioService.class);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.evsalix.maydayimenes.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String value = null;
                // Takes the first of these extras that is present, so an intent with none of them
                // leaves value null.
                for (String key : new String[]{"STATE", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"}) {
                    value = value != null ? value : intent.getStringExtra(EXTRA + key);
                }
                // A seek position overrides any string extra and is written as a number.
                if (intent.hasExtra(EXTRA + "SEEK_POSITION")) {
                    value = String.valueOf(intent.getIntExtra(EXTRA + "SEEK_POSITION", -1));
                }
                heard.add(action.substring(action.lastIndexOf('.') + 1) + (value != null ? ":" + value : ""));
            }
        }, filter);
    }

    /** The screen's own playlist, built from its track arrays: two assets, a remote file, a radio. */
    private Playlist appPlaylist() {
        Resources res = app.getResources();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = PLAYLIST_ID;
        expander.setTracks(res.getStringArray(R.array.Audio546678_track_files),
                res.getStringArray(R.array.Audio546678_track_titles),
                res.getStringArray(R.array.Audio546678_track_descriptions),
                res.getStringArray(R.array.Audio546678_track_types));
        // Built fresh on each call, so no test sees another test's changes to it.
        return expander.build();
    }

    private Intent request(String action) {
        return new Intent("com.evsalix.maydayimenes.audio.action." + action, null, app, AudioService.class);
    }

    /**
     * Starts the intent and lets the host run it before the caller asserts.
     */
    private void send(Intent intent) {
        app.startService(intent);
        host.run();
    }

    private void play(int index) {
        send(request("PLAY").putExtra(EXTRA + "TRACK_INDEX", index));
    }

    private static void elapse(long millis) {
        // Runs everything due on the main looper within that much simulated time, such as a track
        // ending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String playing() {
        // For example "Playing 0 Morning Bells": the state, the current index and the title.
        return service.getState() + " " + service.getPlaylist().getCurrentIndex() + " " + service.getTitle();
    }

    @Test
    public void playsPausesStepsAndStopsByIntent() {
        service.setPlaylist(appPlaylist());
        play(0);
        assertEquals("Playing 0 Morning Bells", playing());
        assertEquals(ServiceHost.TRACK_MILLIS, service.getDuration());
        // Starting a track sends the text, then the track change, then Preparing and Playing.
        assertEquals(asList("NOW_PLAYING_TEXT_CHANGED:Morning Bells", "TRACK_CHANGED",
                "STATE_CHANGED:Preparing", "STATE_CHANGED:Playing"), heard);

        send(request("PAUSE"));
        assertEquals("Paused 0 Morning Bells", playing());
        send(request("NEXT"));
        assertEquals("Playing 1 Evening Chimes", playing());
        send(request("PREVIOUS"));
        assertEquals("Playing 0 Morning Bells", playing());
        // Stopping keeps the index and the title but sets the duration to -1.
        send(request("STOP"));
        assertEquals("Stopped 0 Morning Bells", playing());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void playForAPlaylistItLacksLoadsItAndThenPlays() {
        // Saves the app playlist to a file through the manager, so the load intent below has
        // something to read.
        Audio546678_PlaylistManager.setCurrentPlaylist(appPlaylist());
        send(new Intent(Audio546678_PlaylistManager.getActionPrefix() + "action.SAVE", null, app,
                Audio546678_PlaylistManager.class)
                .putExtra("com.evsalix.maydayimenes.PlaylistManager.extra.FILENAME", "Audio546678_playlist.json"));
        Intent load = Audio546678_PlaylistManager.createLoadIntent(app, "Audio546678_playlist.json");

        // Called directly rather than through send, so the state before loading can be checked:
        // Preparing, the title from the extras, no playlist yet, and the load intent already
        // started.
        service.onStartCommand(request("PLAY").putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", PLAYLIST_ID)
                .putExtra(EXTRA + "TITLE", "Evening Chimes")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)), 0, 1);
        assertEquals(AudioService.State.Preparing, service.getState());
        assertEquals("Evening Chimes", service.getTitle());
        assertNull(service.getPlaylist());
        assertEquals(load.getAction(), shadowOf(app).peekNextStartedService().getAction());

        host.run();
        assertEquals("Playing 1 Evening Chimes", playing());
        Playlist taken = service.getPlaylist();
        // The playlist read back carries the id that the expander gave it.
        assertEquals(PLAYLIST_ID, taken.playlistId);

        // A wait the screen calls off ends, and then its playlist, like any other, changes nothing.
        service.onStartCommand(request("PLAY").putExtra(EXTRA + "PLAYLIST_ID", "elsewhere")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)), 0, 2);
        // The request for playlist "elsewhere" waits in Preparing, and turning auto-start off
        // stops it.
        assertEquals(AudioService.State.Preparing, service.getState());
        service.setAutoStart(false);
        assertEquals(AudioService.State.Stopped, service.getState());
        Playlist elsewhere = appPlaylist();
        elsewhere.playlistId = "elsewhere";
        AudioService.onPlaylistLoaded(elsewhere);
        host.run();
        // The late playlist is ignored: the same playlist object stays and playback stays stopped.
        assertSame(taken, service.getPlaylist());
        assertEquals(AudioService.State.Stopped, service.getState());

        // A playlist the manager expands meanwhile is handed over as expanded.
        String manager = "com.evsalix.maydayimenes.PlaylistManager.extra.";
        // This time an EXPAND request for the same track arrays serves as the load intent.
        Intent expand = new Intent(Audio546678_PlaylistManager.getActionPrefix() + "action.EXPAND", null, app,
                Audio546678_PlaylistManager.class)
                .putExtra(manager + "FILES_RES_ID", R.array.Audio546678_track_files)
                .putExtra(manager + "TITLES_RES_ID", R.array.Audio546678_track_titles)
                .putExtra(manager + "DESCRIPTIONS_RES_ID", R.array.Audio546678_track_descriptions)
                .putExtra(manager + "TRACK_TYPES_RES_ID", R.array.Audio546678_track_types);
        elsewhere.playlistId = "Audio546678/expanded";
        Audio546678_PlaylistManager.setCurrentPlaylist(elsewhere);
        service.onStartCommand(request("PLAY").putExtra(EXTRA + "TRACK_INDEX", 0).putExtra(EXTRA + "PLAYLIST_ID", elsewhere.playlistId)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 2, expand, 0)), 0, 3);
        host.run();
        // The service holds the manager's current playlist object itself.
        assertSame(Audio546678_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertEquals("Playing 0 Morning Bells", playing());
    }

    @Test
    public void atATracksEndFollowsTheRepeatMode() {
        service.setPlaylist(appPlaylist());
        play(2);
        // Index 2 ends and playback moves to 3, the radio; when that last track ends, playback
        // stops with index -1 and keeps the title.
        elapse(ServiceHost.TRACK_MILLIS);
        assertEquals("Playing 3 Mayday Radio", playing());
        elapse(ServiceHost.TRACK_MILLIS);
        assertEquals("Stopped -1 Mayday Radio", playing());

        // ONE_TRACK restarts the same track from position 0.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        elapse(ServiceHost.TRACK_MILLIS);
        assertEquals("Playing 1 Evening Chimes", playing());
        assertEquals(0, service.getPosition());

        // ALL_TRACKS wraps from the last index back to 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(3);
        elapse(ServiceHost.TRACK_MILLIS);
        assertEquals("Playing 0 Morning Bells", playing());
    }

    @Test
    public void aFailingTrackIsReportedAndPassedOverUntilEveryTrackHasFailed() {
        // Makes the remote track's data source fail 1000 ms into playback with
        // MEDIA_ERROR_UNKNOWN.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(ServiceHost.TRACK_MILLIS, 0);
        failing.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8000/remote.wav"), failing);
        Playlist playlist = appPlaylist();
        service.setPlaylist(playlist);
        play(2);
        elapse(1000);
        // The fifth broadcast, after the four that start a track, reports the failure by title,
        // and playback moves on to the next track.
        assertEquals("ERROR:Unable to play Remote Song", heard.get(4));
        assertEquals("Playing 3 Mayday Radio", playing());

        // Leaves only the failing track and repeats all tracks; once every track has failed,
        // playback stops at index 0 instead of retrying without end.
        playlist.items = new ArrayList<>(playlist.items.subList(2, 3));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        play(0);
        elapse(1000);
        assertEquals("Stopped 0 Remote Song", playing());
    }

    @Test
    public void reportsPositionAndDurationAndResumesWherePaused() {
        service.setPlaylist(appPlaylist());
        // -1 before anything has played.
        assertEquals(-1, service.getPosition());
        play(0);
        elapse(1500);
        assertEquals(1500, service.getPosition());
        assertEquals(ServiceHost.TRACK_MILLIS, service.getDuration());

        // The seek's broadcast is checked only after host.run().
        service.seekTo(3000);
        host.run();
        assertEquals("POSITION_CHANGED:3000", heard.get(heard.size() - 1));
        send(request("PAUSE"));
        elapse(500);
        // Playing the paused index resumes at 3000 rather than starting the track over.
        play(0);
        assertEquals("Playing 0 Morning Bells", playing());
        assertEquals(3000, service.getPosition());
        elapse(1000);
        // The track ends within this second, which holds only while ServiceHost.TRACK_MILLIS is at
        // most 4000.
        assertEquals("Playing 1 Evening Chimes", playing());
    }
}
