/*
 * Runs as an IntentService, so requests are handled one after another on a single worker thread.
 * onHandleIntent reads the track, its asset folder and the sound type from the extras. It then
 * calls copyToPublicFolder, addToMediaStore and RingtoneManager in that order, each step using the
 * result of the one before. Any IOException or RuntimeException stops the chain and turns the
 * outcome into the error broadcast. The local broadcast is the only way the sender learns the
 * result.
 */
package com.evsalix.maydayimenes;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: the track is copied to the
 * public folder of external storage for that kind of sound, entered in the media store as one,
 * and made the default. RINGTONE_SET is broadcast when that is done, ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.evsalix.maydayimenes.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.evsalix.maydayimenes.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.evsalix.maydayimenes.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Both results are sent only through LocalBroadcastManager, so only receivers registered
     * there, in this process, hear them.
     */
    private static final String ACTION_BROADCAST_RINGTONE_SET = "com.evsalix.maydayimenes.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_BROADCAST_ERROR = "com.evsalix.maydayimenes.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without a type extra, the track becomes the phone ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action;
        try {
            File file = copyToPublicFolder(item, folder, type);
            Uri uri = addToMediaStore(file, item, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = ACTION_BROADCAST_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            action = ACTION_BROADCAST_ERROR;
        }
        Intent result = new Intent(action);
        // An intent that carries CATEGORY_DEFAULT only matches filters that list that category, so
        // receivers must add it to hear either action.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** A bundled track is read from the assets, relative to the playlist folder when there is one. */
    private File copyToPublicFolder(AudioItem item, String folder, int type) throws IOException {
        // The public folder depends on the type: Notifications, Alarms, or Ringtones for any other
        // value.
        File directory = Environment.getExternalStoragePublicDirectory(publicDirectory(type));
        // An existing directory skips mkdirs, which also creates missing parents; a path that
        // cannot become a directory ends the request as ERROR.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Unable to create " + directory);
        }
        InputStream in;
        // For example, folder "tracks" with uri "bells.mp3" opens the asset tracks/bells.mp3, and
        // a null or empty folder opens bells.mp3 at the asset root. A uri that is not an asset is
        // fetched with URL.openStream.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        } else {
            in = new URL(item.uri).openStream();
        }
        // The copy is named after the uri's last path segment. Setting the same track again
        // overwrites the earlier copy, and two tracks whose uris end the same way share one file.
        File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());
        // Both streams are closed when the copy ends, whether it completes or a read or write
        // fails.
        try (InputStream source = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = source.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        return file;
    }

    /** A file the media store already holds keeps its entry, and so its uri; the entry is updated. */
    private Uri addToMediaStore(File file, AudioItem item, int type) throws IOException {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        // Without a title, the file name, such as bells.mp3, is stored as the title.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : file.getName());
        // The MIME type comes from the extension: bells.mp3 gives mp3 and so audio/mpeg, and an
        // unknown extension gives null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // For each of the three known types exactly one of these flags is true; any other type
        // sets none of them, although its file still goes to Ringtones.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = getContentResolver();
        Uri uri = null;
        // Looks for an existing entry by the file's path in the DATA column and reads only its
        // _ID.
        Cursor cursor = resolver.query(table, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // The first matching row's id is appended to the table uri to form the entry's
                // uri.
                uri = ContentUris.withAppendedId(table, cursor.getLong(0));
            }
            cursor.close();
        }
        if (uri != null) {
            resolver.update(uri, values, null, null);
        } else {
            // DATA is written only on insert, because an existing row already holds this path.
            values.put(MediaStore.MediaColumns.DATA, path);
            uri = resolver.insert(table, values);
            // A null uri from insert becomes an IOException, so onHandleIntent broadcasts ERROR
            // instead of passing null to RingtoneManager.
            if (uri == null) {
                throw new IOException("Unable to add " + path + " to the media store");
            }
        }
        return uri;
    }

    private static String publicDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
