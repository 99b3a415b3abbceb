/*
 * Drives the playlist manager service through intents under Robolectric and checks the local
 * broadcasts it sends back, the status it records and the current playlist it holds statically.
 * Each test builds a ServiceHost, clears the static current playlist and registers one receiver
 * that records every answer as "NAME:STATUS". run() then starts one intent and lets the host
 * deliver it and drain the pending work, so the returned answers belong to that request alone. The
 * first test walks through a missing file, expand-and-save, reload, a stale file and a corrupt
 * file; the second shows a cancel winning over a pending load.
 */
package com.evsalix.maydayimenes;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The playlist manager driven by intent, answering with local broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Both requests and answers key their extras by this prefix plus a name such as FILENAME or
     * STATUS.
     */
    private static final String EXTRA = "com.evsalix.maydayimenes.PlaylistManager.extra.";
    /**
     * Every request names this file, and the first test later edits it directly through
     * getFileStreamPath.
     */
    private static final String FILE = "Audio546678_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Cleared at the start of each run, so a returned list holds only what that request caused.
     */
    private final List<String> heard = new ArrayList<>();
    private ServiceHost host;

    @Before
    public void setUp() {
        // The host is built before registering, because its constructor drops the
        // LocalBroadcastManager singleton; a receiver registered earlier would sit on the
        // discarded instance.
        host = new ServiceHost(app);
        // The current playlist is static and outlives a test, so each test starts with none.
        Audio546678_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction(Audio546678_PlaylistManager.getActionPrefix() + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Keeps the text after the last dot of the action, so an answer
                // "...broadcast.PLAYLIST_SAVED" sent without a STATUS extra is stored as
                // "PLAYLIST_SAVED:null".
                heard.add(action.substring(action.lastIndexOf('.') + 1) + ":" + intent.getStringExtra(EXTRA + "STATUS"));
            }
        }, filter);
    }

    @Test
    public void loadsExpandsSavesAndJudgesTheSavedFileByAge() throws Exception {
        // Nothing has been saved yet, so loading answers NOT_FOUND, and readStatus reports the
        // same status afterwards.
        assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), run(request("LOAD")));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio546678_PlaylistManager.readStatus(app));

        Audio546678_PlaylistManager.setCurrentPlaylist(template());
        // Expanding works from the current playlist set just above. The four resource arrays
        // supply the track data, and the save flag makes the manager save straight after
        // expanding, which is why two answers arrive in that order.
        Intent expand = request("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio546678_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio546678_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio546678_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio546678_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        assertEquals(asList("PLAYLIST_EXPANDED:null", "PLAYLIST_SAVED:null"), run(expand));
        assertEquals(PlaylistStatus.SAVED, Audio546678_PlaylistManager.readStatus(app));
        Playlist expanded = Audio546678_PlaylistManager.getCurrentPlaylist();
        assertEquals("track1.wav", expanded.getItem(0).uri);

        assertEquals(asList("PLAYLIST_LOADED:null"), run(request("LOAD")));
        assertEquals(PlaylistStatus.FRESH, Audio546678_PlaylistManager.readStatus(app));
        Playlist loaded = Audio546678_PlaylistManager.getCurrentPlaylist();
        // A load puts a new object in place of the current playlist, yet its items equal the saved
        // ones and isSame holds.
        assertNotSame(expanded, loaded);
        assertEquals(expanded.items, loaded.items);
        assertTrue(loaded.isSame(expanded));

        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Moves the saved time back by 25 × 60 × 60 × 1000 = 90,000,000 ms. The plain LOAD request
        // then refuses the file as STALE, while the intent from createLoadIntent still loads it.
        json.put("savedAtMillis", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(asList("PLAYLIST_NOT_LOADED:STALE"), run(request("LOAD")));
        assertEquals(asList("PLAYLIST_LOADED:null"), run(Audio546678_PlaylistManager.createLoadIntent(app, FILE)));

        // Truncated JSON is reported as ERROR with ERROR_LOADING, not as PLAYLIST_NOT_LOADED.
        Files.write(file.toPath(), "{\"items\":".getBytes(StandardCharsets.UTF_8));
        assertEquals(asList("ERROR:ERROR_LOADING"), run(request("LOAD")));
    }

    @Test
    public void cancelWinsOverAPlaylistLoadedMeanwhile() {
        // Saving first gives the later load a file to read and gives a known current playlist to
        // compare against.
        Audio546678_PlaylistManager.setCurrentPlaylist(template());
        assertEquals(asList("PLAYLIST_SAVED:null"), run(request("SAVE")));
        Playlist saved = Audio546678_PlaylistManager.getCurrentPlaylist();

        // The LOAD is handed straight to the service instead of going through run(), so its work
        // is still queued for the worker when CANCEL is started. The only answer is the
        // cancellation, and the current playlist stays the saved one.
        host.service(Audio546678_PlaylistManager.class).onStartCommand(request("LOAD"), 0, 100);
        assertEquals(asList("ERROR:CANCELLED_LOADING"), run(request("CANCEL")));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio546678_PlaylistManager.readStatus(app));
        assertSame(saved, Audio546678_PlaylistManager.getCurrentPlaylist());
    }

    /**
     * Builds a one-track asset playlist in memory with no fetching.
     */
    private Playlist template() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Audio546678/playlist_988837_612866_546678";
        expander.setTracks(new String[]{"track1.wav"}, new String[]{"One"}, new String[]{""}, new String[]{"asset"});
        return expander.build();
    }

    /**
     * Actions are the manager's prefix plus "action." and a name. The intent names the manager
     * class explicitly, because ServiceHost finds the service from the intent's component.
     */
    private Intent request(String action) {
        return new Intent(Audio546678_PlaylistManager.getActionPrefix() + "action." + action, null, app,
                Audio546678_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILE);
    }

    /**
     * Returns a copy, because heard is cleared at the start of the next run.
     */
    private List<String> run(Intent intent) {
        heard.clear();
        app.startService(intent);
        host.run();
        return new ArrayList<>(heard);
    }
}
