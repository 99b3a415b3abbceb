/*
 * Works the main activity under Robolectric, with ServiceHost standing in for the system so the
 * playlist manager and AudioService really handle what the screen sends. Each helper that acts on
 * the screen (open, tapRow, click) ends with host.run(), so services, broadcasts and main-thread
 * work have settled before assertions read views, stored modes or the service's state. A receiver
 * records the names of the manager's answers, which shows whether opening loaded the saved
 * playlist or expanded and saved a new one. Time passes only when the main looper is idled for a
 * duration, which moves the position display and ends tracks against the fixed TRACK_MILLIS.
 */
package com.evsalix.maydayimenes;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The screen as a user works it: open, tap, the player bar's buttons and the menus. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Every answer's action starts with this prefix, and the receiver stores only what follows it.
     */
    private static final String MANAGER = "com.evsalix.maydayimenes.Audio546678.PlaylistManager.broadcast.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> managerAnswers = new ArrayList<>();
    private ServiceHost host;
    private Audio546678 screen;

    @Before
    public void setUp() {
        // Built before registering, because the host resets the LocalBroadcastManager singleton
        // that the receiver is added to.
        host = new ServiceHost(app);
        IntentFilter filter = new IntentFilter();
        for (String answer : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(MANAGER + answer);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                managerAnswers.add(intent.getAction().substring(MANAGER.length()));
            }
        }, filter);
    }

    @Test
    public void opensWithTitleListPlayerBarAndStoredModes() {
        // Modes stored before opening must show on the indicators: the shuffle indicator takes the
        // play button's tint, and the repeat indicator shows the repeat-one icon.
        modes().edit().putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();
        ActivityController<Audio546678> first = open();
        assertEquals("Mayday Imenes", screen.getSupportActionBar().getTitle());
        assertEquals(4, recycler().getAdapter().getItemCount());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertEquals(tint(R.id.play), tint(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawable(R.id.indicator_repeat));
        // With no saved file, opening answers not-loaded, then expands and saves, in that order.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerAnswers);

        // The file saved by the first activity is still there, so a second opening loads it and
        // does not expand.
        first.pause().stop().destroy();
        managerAnswers.clear();
        open();
        assertTrue(managerAnswers.contains("PLAYLIST_LOADED"));
        assertFalse(managerAnswers.contains("PLAYLIST_EXPANDED"));
        assertEquals(4, recycler().getAdapter().getItemCount());
    }

    @Test
    public void tappingRowPlaysItAndBarFollowsPauseplayAndStop() {
        open();
        // Play with no current track starts "Morning Bells", the same track that row 0 plays. Its
        // length shows as 0:04 because every source lasts TRACK_MILLIS = 4000 ms.
        click(R.id.play);
        assertEquals(Arrays.asList("Morning Bells", "0:04", View.VISIBLE),
                Arrays.asList(text(R.id.track_title), text(R.id.time_total), screen.findViewById(R.id.pause).getVisibility()));
        tapRow(0);
        assertEquals("Morning Bells", text(R.id.track_title));
        assertEquals("0:04", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // Idling the main looper for 2100 ms lets playback and the position updates run, and the
        // display reads 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.State.Playing, service().getState());
        assertEquals("Morning Bells", service().getTitle());

        // The menu click is followed by host.run(), so whatever it started is delivered before the
        // state reads Stopped and the position resets to 0:00.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertEquals(AudioService.State.Stopped, service().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void previousAndNextMovePlayback() {
        open();
        // Row 1 then next reaches "Remote Song"; two previous steps from there go back to row 0.
        tapRow(1);
        click(R.id.next);
        assertEquals("Remote Song", text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Morning Bells", service().getTitle());
        assertEquals(0, service().getPlaylist().getCurrentIndex());
    }

    @Test
    public void shuffleTogglesIsStoredAndTintsItsIndicator() {
        open();
        // The tint with shuffle off is kept for comparison once shuffle is on, and again after the
        // menu turns it off.
        int dimmed = tint(R.id.indicator_shuffle);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
        assertEquals(tint(R.id.play), tint(R.id.indicator_shuffle));
        assertNotEquals(dimmed, tint(R.id.indicator_shuffle));

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
        assertEquals(dimmed, tint(R.id.indicator_shuffle));
        // Two toggles from off end off, so the latest toast is the "off" one.
        click(R.id.indicator_shuffle);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatCyclesIsStoredAndTheServiceFollowsIt() {
        open();
        // Each click moves repeat from off to one track, to all tracks and back to off, with a
        // toast and a stored mode at each step.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, drawable(R.id.indicator_repeat));

        // With repeat one chosen from the menu, letting row 1 run past its end (4000 + 500 = 4500
        // ms) starts the same row again, and it keeps playing.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
        tapRow(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ServiceHost.TRACK_MILLIS + 500));
        host.run();
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        assertEquals(AudioService.State.Playing, service().getState());

        // With repeat off, the next track end moves on to the following row, "Remote Song".
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ServiceHost.TRACK_MILLIS + 500));
        host.run();
        assertEquals("Remote Song", text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        open();
        tapRow(0);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The bar's maximum equals the track length in milliseconds, so progress 3000 means 3 s.
        assertEquals(ServiceHost.TRACK_MILLIS, seekBar.getMax());
        // Calls the listener directly with fromUser true, as a drag would, and then idles the main
        // looper so the seek and the display update are handled.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3000, service().getPosition());
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void refreshExpandsAgainWithTheSpinner() {
        open();
        // The adapter's playlist object is kept to check that refresh replaces it.
        Object before = ((PlaylistAdapter) recycler().getAdapter()).playlist;
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.action_bar)).getMenu().findItem(R.id.refresh);
        managerAnswers.clear();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // While refresh's work is undelivered, the menu item carries an action view (the spinner);
        // delivering the work removes it, and the first answer is EXPANDED.
        assertNotNull(refresh.getActionView());
        host.run();
        assertNull(refresh.getActionView());
        assertEquals("PLAYLIST_EXPANDED", managerAnswers.get(0));
        assertNotSame(before, ((PlaylistAdapter) recycler().getAdapter()).playlist);
        assertEquals(4, recycler().getAdapter().getItemCount());
    }

    @Test
    public void goToCurrentTrackAnswers() {
        open();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // Nothing is playing right after opening, so the menu answers with a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    private ActivityController<Audio546678> open() {
        // Opens through the package's launcher intent; setup() takes the activity through to
        // resume, and host.run() then delivers the manager requests made while starting.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<Audio546678> controller = Robolectric.buildActivity(Audio546678.class, launcher).setup();
        host.run();
        screen = controller.get();
        return controller;
    }

    private void tapRow(int position) {
        // Idles first so the recycler has laid out its rows before a view holder is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        recycler().findViewHolderForAdapterPosition(position).itemView.performClick();
        host.run();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private RecyclerView recycler() {
        return screen.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int tint(int id) {
        // Reads the colour of the PorterDuffColorFilter set on the image, so tints can be compared
        // as plain ints.
        return ((PorterDuffColorFilter) ((ImageView) screen.findViewById(id)).getColorFilter()).getColor();
    }

    private int drawable(int id) {
        // Robolectric records the resource a drawable was created from, which lets icons be
        // compared by resource id.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private SharedPreferences modes() {
        // The preferences file the tests write the modes to before opening and read them back from
        // after clicks.
        return app.getSharedPreferences("com.evsalix.maydayimenes.AudioActivity", Context.MODE_PRIVATE);
    }
}
