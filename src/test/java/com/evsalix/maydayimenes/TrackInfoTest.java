/*
 * Opens the launcher screen, fakes the track-info choice from a row's context menu, and polls the
 * main looper until the info dialog shows, then reads its text views. Tags come from Robolectric's
 * ShadowMediaMetadataRetriever, registered under the DataSource that each row hands over. The
 * radio tests need real sockets on port 8000, either a local audio host or a silent server, so
 * nothing else may hold that port while they run. The last test calls the statistics parser
 * directly.
 */
package com.evsalix.maydayimenes;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

/** Track info from a row's context menu. Rows: two bundled tracks, the remote file, the radio. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    @Test
    public void bundledTrackShowsItsTags() throws Exception {
        // Bundled tracks reach the retriever as a file descriptor; this transform maps every
        // descriptor to the one key the tags are registered under.
        DataSource.setFileDescriptorTransform((fd, offset) -> "the bundled track");
        tag(DataSource.toDataSource("the bundled track"), "Bells", "The Ringers", "Chimes", "2019");
        assertTexts(trackInfo(open(), 0), "Bells", "The Ringers", "Chimes", "2019");
    }

    @Test
    public void remoteFileShowsItsTags() throws Exception {
        // The key must equal the source string the remote row gives the retriever; a different
        // port or file name leaves the dialog without these tags.
        tag(DataSource.toDataSource("http://127.0.0.1:8000/remote.wav"), "Far Song", "Away", "Distance", "2021");
        assertTexts(trackInfo(open(), 2), "Far Song", "Away", "Distance", "2021");
    }

    @Test
    public void liveRadioShowsItsServersStatistics() throws Exception {
        try (AudioHostProcess host = new AudioHostProcess(8000, "stubs")) {
            Audio546678 screen = open();
            // Opening the live stream and reading a first chunk makes this connection count as a
            // listener before the dialog asks for statistics, hence "Listeners: 1 (1 unique)".
            try (InputStream listener = new URL(host.baseUrl() + ";").openStream()) {
                listener.read(new byte[100]);
                Dialog dialog = trackInfo(screen, 3);
                String n = System.lineSeparator();
                // Only the ending is checked: two line separators, then the stream title reported
                // by the server.
                assertTrue(text(dialog, R.id.title_text).endsWith(n + n + "Mayday Radio Live"));
                assertEquals("Online" + n + "Listeners: 1 (1 unique)" + n + "Peak listeners: 1" + n
                        + "Max listeners: 32" + n + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
            }
        }
    }

    @Test
    public void radioThatDoesNotAnswerShowsItsTitle() throws Exception {
        // Every connection is accepted and closed at once, so the statistics request gets no
        // answer. The accept loop ends by IOException when try-with-resources closes the socket.
        try (ServerSocket silent = new ServerSocket(8000, 50, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try {
                    while (true) {
                        silent.accept().close();
                    }
                } catch (IOException closed) {
                }
            }).start();
            Dialog dialog = trackInfo(open(), 3);
            assertEquals("Mayday Radio", text(dialog, R.id.title_text));
            // With no statistics, the dialog keeps the row's plain title and leaves the statistics
            // text empty.
            assertEquals("", text(dialog, R.id.shoutcast_text));
        }
    }

    @Test
    public void statisticsLineIsParsedAndAnythingElseRefused() {
        // The page wrapper is dropped and the first six comma fields are read as integers in this
        // order: current, status, peak, max, unique and bitrate. Everything after the sixth comma,
        // commas included, becomes the title, giving "Rock, Paper".
        PlaylistResult result = ShoutcastInfoTask.parseStatistics(
                "<html><body>3,1,9,32,5,128,Rock, Paper</body></html>");
        assertArrayEquals(new int[]{3, 1, 9, 32, 5, 128}, new int[]{result.currentListeners, result.streamStatus,
                result.peakListeners, result.maxListeners, result.uniqueListeners, result.bitrate});
        assertEquals("Rock, Paper", result.getStreamTitle());
        // A body that is not a statistics line, or a number field such as "five", gives null
        // rather than a partial result.
        assertNull(ShoutcastInfoTask.parseStatistics("<html><body>Not found</body></html>"));
        assertNull(ShoutcastInfoTask.parseStatistics("3,1,9,32,five,128,Song"));
    }

    private static void tag(DataSource source, String title, String artist, String album, String year) {
        addMetadata(source, METADATA_KEY_TITLE, title);
        addMetadata(source, METADATA_KEY_ARTIST, artist);
        addMetadata(source, METADATA_KEY_ALBUM, album);
        addMetadata(source, METADATA_KEY_YEAR, year);
    }

    private static Audio546678 open() {
        Application app = RuntimeEnvironment.getApplication();
        // Each screen gets its own ServiceHost; setup() without visible() is enough for
        // context-menu handling.
        ServiceHost host = new ServiceHost(app);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Audio546678 screen = Robolectric.buildActivity(Audio546678.class, launcher).setup().get();
        host.run();
        return screen;
    }

    private static Dialog trackInfo(Audio546678 activity, int row) throws InterruptedException {
        // The item id carries the row index (0 is a bundled track, 2 the remote file, 3 the
        // radio), and group 6 marks the track-info entry.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        return waitForInfoDialog();
    }

    /**
     * The info can arrive from another thread, so this polls up to 500 times with 20 ms sleeps,
     * about 10 seconds. Each pass idles the main looper to deliver posted results. Only a showing
     * dialog that has the title view counts, so any other dialog is ignored.
     */
    private static Dialog waitForInfoDialog() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no track info shown");
    }

    private static void assertTexts(Dialog dialog, String title, String artist, String album, String year) {
        assertArrayEquals(new String[]{title, artist, album, year}, new String[]{text(dialog, R.id.title_text),
                text(dialog, R.id.artist_text), text(dialog, R.id.album_text), text(dialog, R.id.year_text)});
    }

    private static String text(Dialog dialog, int id) {
        // An id missing from the dialog ends in a NullPointerException rather than an assertion
        // message.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
