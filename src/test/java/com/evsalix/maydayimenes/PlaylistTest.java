/*
 * Exercises Playlist's stepping through its play order under each shuffle and repeat mode, and
 * PlaylistExpander's expansion of remote playlist entries against a local HTTP server. walk()
 * turns a string of steps into the list of indices reached, so each expected list reads step by
 * step. serve() starts a loopback server on a free port with one two-entry playlist and one
 * missing playlist, and tearDown stops it. The cancel test adds a handler that cancels the
 * expander while its fetch is in flight.
 */
package com.evsalix.maydayimenes;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private HttpServer server;
    /**
     * One expander per test; in the cancel test the server handler also reads its state and
     * cancels it from the server's thread.
     */
    private Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio546678/radio", "radio.json");

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void stepsThroughThePlayOrderAndStopsOrWrapsAtTheEnds() {
        expander.setTracks(new String[]{"a", "b", "c"}, new String[]{"A", "B", "C"}, new String[]{"", "", ""},
                new String[]{"asset", "asset", "asset"});
        Playlist playlist = expander.build();
        // Shuffling yields three distinct indices, a permutation of the tracks. The first walk
        // still goes 0, 1, 2, so the order is only followed once shuffleMode is set.
        playlist.shuffle();
        assertEquals(3, new java.util.HashSet<>(playlist.shuffleOrder).size());

        // A manual next from no track goes 0, 1, 2 and then stays on 2 at the end; previous walks
        // back and stays on 0.
        assertEquals(asList(0, 1, 2, 2, 1, 0, 0), walk(playlist, "n n n n p p p"));
        // An automatic advance moves from 0 to 1, but from the last track it leaves no current
        // track (-1), unlike a manual next, which stayed.
        playlist.advance(Playlist.Advance.AUTOMATIC);
        assertEquals(1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        playlist.advance(Playlist.Advance.AUTOMATIC);
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffleOrder = new ArrayList<>(asList(2, 0, 1));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With order 2, 0, 1 and repeat all, both manual and automatic advances follow the order
        // and wrap from 1 back to 2; previous walks the order backwards and wraps as well, giving
        // 1, 0, 2, 1.
        assertEquals(asList(2, 0, 1, 2, 1, 0, 2, 1), walk(playlist, "n n n a p p p p"));

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With repeat one, an automatic advance stays on 1, while previous and manual next still
        // move through the order: 1 to 0 and back to 1.
        assertEquals(asList(1, 0, 1), walk(playlist, "a p n"));
    }

    @Test
    public void expandsRadioPlaylistsAndKeepsOnesItCannotFetch() throws Exception {
        String base = serve();
        // The playlist-type rows are fetched. radio.pls becomes two STREAM items ordered by entry
        // number, not by line: File1 takes Title1, and File2 keeps the row's title and its
        // description "Live". gone.pls answers 404 and stays as a single PLAYLIST item. The folder
        // is the part of the expander's path before the slash.
        Playlist playlist = expander.expand(
                new String[]{"a.wav", base + "/radio.pls", base + "/gone.pls"},
                new String[]{"Song", "Radio", "Gone"},
                new String[]{"", "Live", ""},
                new String[]{"asset", "playlist", "playlist"}).getPlaylist();

        List<String> found = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            found.add(item.uri + " " + item.title + " " + item.sourceType);
        }
        assertEquals(asList("a.wav Song ASSET", base + "/; On Air STREAM", base + "/backup Radio STREAM",
                base + "/gone.pls Gone PLAYLIST"), found);
        assertEquals("Live", playlist.getItem(2).description);
        assertTrue(playlist.getItem(3).sourceType.isLiveStream());
        assertFalse(playlist.getItem(1).isCacheable());
        assertEquals("Audio546678", playlist.folder);
        assertFalse(expander.isCancelled());
    }

    @Test
    public void cancelDuringAFetchLeavesNoPlaylist() throws Exception {
        String base = serve();
        // A one-element array so that the handler lambda can store the state it saw.
        Playlist.PlaylistExpander.State[] seen = new Playlist.PlaylistExpander.State[1];
        server.createContext("/slow.pls", exchange -> {
            // Records the state while the fetch is in progress and cancels before answering, so
            // expand gets its response after being cancelled and keeps no playlist.
            seen[0] = expander.state;
            expander.cancel();
            answer(exchange, "File1=" + base + "/;\n");
        });
        expander.expand(new String[]{base + "/slow.pls"}, new String[]{"Slow"}, new String[]{""}, new String[]{"playlist"});
        assertEquals(Playlist.PlaylistExpander.State.RUNNING, seen[0]);
        assertTrue(expander.isCancelled());
        assertNull(expander.getPlaylist());
    }

    /**
     * "p" is previous, "n" a manual advance and anything else an automatic advance; the current
     * index is recorded after each step.
     */
    private static List<Integer> walk(Playlist playlist, String steps) {
        List<Integer> indices = new ArrayList<>();
        for (String step : steps.split(" ")) {
            if (step.equals("p")) {
                playlist.previous();
            } else {
                playlist.advance(step.equals("n") ? Playlist.Advance.MANUAL : Playlist.Advance.AUTOMATIC);
            }
            indices.add(playlist.getCurrentIndex());
        }
        return indices;
    }

    private String serve() throws Exception {
        // Port 0 lets the system pick a free port, read back just below to form the base address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/radio.pls", exchange -> answer(exchange,
                "[playlist]\nNumberOfEntries=2\nFile2=" + base + "/backup\nFile1=" + base + "/;\nTitle1=On Air\nLength1=-1\n"));
        server.createContext("/gone.pls", exchange -> {
            // A length of -1 tells HttpServer that the response has no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        return base;
    }

    private static void answer(com.sun.net.httpserver.HttpExchange exchange, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The content length is the byte count of the UTF-8 body, not the character count.
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
