/*
 * Starts the ringtone service twice, once for a bundled asset and once for a name with no asset,
 * and checks what comes back. It checks the local broadcasts in the order they arrive, the
 * media-store row that was inserted, the file copied to public storage and the default ringtone
 * that was recorded. The receiver is registered before either start, so neither answer can be
 * missed.
 */
package com.evsalix.maydayimenes;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** SetRingtoneService started as the screen starts it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every action and extra name shares this prefix, so the receiver strips it and the answers
     * read as bare "RINGTONE_SET" or "ERROR".
     */
    private static final String PREFIX = "com.evsalix.maydayimenes.SetRingtoneService.";

    @Test
    public void bundledTrackBecomesTheRingtoneAndAnUnreadableOneIsAnError() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceHost host = new ServiceHost(app);
        // The media store as this app (target SDK 28) sees it takes a file's path; Robolectric's
        // FakeMediaProvider models the scoped store, which refuses one. Without it the resolver records.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        List<String> answers = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // An intent only matches when all of its categories are in the filter, so adding DEFAULT
        // lets broadcasts that carry that category still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);

        app.startService(request(app, "track1.wav"));
        app.startService(request(app, "missing.wav"));
        host.run();

        // The order follows the startService calls: track1.wav must give RINGTONE_SET, then
        // missing.wav ERROR; a repeated or extra answer fails the list equality.
        assertEquals(Arrays.asList("RINGTONE_SET", "ERROR"), answers);
        ShadowContentResolver.InsertStatement insert = shadowOf(app.getContentResolver()).getInsertStatements().get(0);
        ContentValues entry = insert.getContentValues();
        assertTrue(entry.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "track1.wav");
        // DATA must be the absolute path in the public Ringtones folder, keeping the asset's own
        // file name.
        assertEquals(file.getAbsolutePath(), entry.getAsString(MediaStore.MediaColumns.DATA));
        try (InputStream asset = app.getAssets().open("Audio546678/track1.wav")) {
            // A byte-for-byte match with the asset read from the folder given as AUDIO_FOLDER
            // shows the copy is complete, not just created.
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
        String ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE).toString();
        // The default ringtone must be one row under the inserted collection, that is, the insert
        // URI plus "/" and an id; on failure the message shows the actual value.
        assertTrue(ringtone, ringtone.startsWith(insert.getUri() + "/"));
    }

    private static Intent request(Context context, String uri) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        // The asset's file name goes in as the item's uri with the ASSET source type; the test
        // reads the same file back from the AUDIO_FOLDER directory.
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(uri, "Morning Bells", "", AudioItem.SourceType.ASSET));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "Audio546678");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        return intent;
    }
}
