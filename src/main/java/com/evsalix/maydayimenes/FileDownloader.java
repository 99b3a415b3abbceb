/*
 * Runs queued download requests one by one on the IntentService worker thread. Each stage is
 * reported as a local broadcast named after BROADCAST_PREFIX plus DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR. The only state shared across threads is cancelTimes: the main
 * thread writes it, and the worker reads it before connecting and after every buffer read. A
 * request is any intent without an action that carries the source URI, target path and timestamp
 * extras.
 */
package com.evsalix.maydayimenes;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH one request at a time on the worker thread, writing to a ".part"
 * file that is renamed once complete. Every result broadcast echoes the request's extras. A
 * CANCEL, seen on the main thread in onStartCommand, stops the requests for its URI made up to
 * its TIMESTAMP, the running one included.
 */
public class FileDownloader extends IntentService
{
    private static final String ACTION_CANCEL = "com.example.app.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.example.app.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.example.app.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.example.app.extra.TIMESTAMP";
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Holds the latest cancel time for each URI and is written and read from different threads,
     * hence the concurrent map. Entries are never removed, so a later cancel for the same URI
     * replaces the earlier time.
     */
    private final Map<String,Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            // The cancel time is recorded before the intent reaches the queue, so it takes effect
            // at once, even while a download for that URI is on the worker. Without a TIMESTAMP
            // extra, the current time is used, which cancels every request made so far.
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }

        // The cancel intent is still queued like any other; onHandleIntent then drops it because
        // it has an action.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp)
    {
        Long cancelTime = cancelTimes.get(uri);
        // Requests stamped at or before the cancel time are cancelled. For example, against a
        // cancel time of 1500, a request stamped 1500 stops, but one stamped 2000 still runs.
        return (cancelTime != null) && (cancelTime >= timestamp);
    }

    private Intent result(String name, Intent request)
    {
        Intent resultIntent = new Intent(BROADCAST_PREFIX + name);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets a receiver match each result to its URI, path and
        // timestamp.
        resultIntent.putExtras(request);
        return resultIntent;
    }

    private void broadcastError(Intent request, String message)
    {
        broadcastManager.sendBroadcast(result("ERROR", request).putExtra("com.example.app.extra.ERROR_MESSAGE", message));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Only intents without an action are downloads; CANCEL and any other action are skipped
        // here.
        if ((intent == null) || (intent.getAction() != null))
        {
            return;
        }

        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");
        // A missing TIMESTAMP reads as 0, so any recorded cancel for the URI also stops this
        // request.
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // The body is written to a sibling .part file, so a file at toPath appears only after the
        // whole body has arrived.
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;

        try
        {
            // Checking before connecting means a request cancelled while still queued makes no
            // network call.
            if (isCancelled(fromUri, timestamp))
            {
                broadcastManager.sendBroadcast(result("CANCELLED", intent));
                return;
            }

            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.example.app.extra.ACCEPT_HEADER");

            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }

            // getResponseCode sends the request. Any status other than 200, even another 2xx,
            // becomes an ERROR carrying the code and message, for example "404 Not Found".
            int code = connection.getResponseCode();

            if (code != HttpURLConnection.HTTP_OK)
            {
                broadcastError(intent, code + " " + connection.getResponseMessage());
                return;
            }

            String mimeType = connection.getContentType();
            ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES");

            if ((mimeType != null) && (unacceptableMimeTypes != null))
            {
                // Parameters and case are stripped before matching, so "Text/HTML; charset=utf-8"
                // becomes "text/html". List entries therefore match only if they are lower case.
                mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);

                if (unacceptableMimeTypes.contains(mimeType))
                {
                    broadcastError(intent, "Unacceptable MIME type " + mimeType);
                    return;
                }
            }

            // Sent once the status and type are accepted, before any body bytes are read.
            broadcastManager.sendBroadcast(result("DOWNLOADING", intent));

            // getContentLength gives -1 when the length is unknown or beyond int range. In that
            // case total is 0, and receivers cannot work out a percentage.
            long total = Math.max(connection.getContentLength(), 0);
            long progress = 0;
            // Starting at 0 guarantees that the first buffer written sends a PROGRESS broadcast.
            long lastProgressTime = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);

            try
            {
                byte[] buffer = new byte[8192];
                int count;

                while ((count = in.read(buffer)) != -1)
                {
                    // Checked after each read, so a cancel stops within one buffer of at most 8192
                    // bytes; that last buffer is not written.
                    if (isCancelled(fromUri, timestamp))
                    {
                        cancelled = true;
                        break;
                    }

                    out.write(buffer, 0, count);
                    progress += count;

                    // Limits PROGRESS to one broadcast per 500 milliseconds. The final byte count
                    // may never be sent as PROGRESS, since DOWNLOADED follows instead.
                    if (System.currentTimeMillis() - lastProgressTime >= PROGRESS_INTERVAL_MILLIS)
                    {
                        lastProgressTime = System.currentTimeMillis();
                        broadcastManager.sendBroadcast(result("PROGRESS", intent)
                                .putExtra("com.example.app.extra.PROGRESS_BYTES", progress)
                                .putExtra("com.example.app.extra.TOTAL_BYTES", total));
                    }
                }
            }
            finally
            {
                // Both streams are closed before the rename below, so the renamed file holds
                // everything written.
                out.close();
                in.close();
            }

            // A cancel skips the rename entirely. A failed rename becomes an ERROR rather than
            // DOWNLOADED.
            if (cancelled)
            {
                broadcastManager.sendBroadcast(result("CANCELLED", intent));
            }
            else if (partFile.renameTo(new File(toPath)))
            {
                broadcastManager.sendBroadcast(result("DOWNLOADED", intent));
            }
            else
            {
                broadcastError(intent, "Unable to write " + toPath);
            }
        }
        catch (IOException e)
        {
            // Connection, read and write failures all end as ERROR, with the exception text as the
            // message.
            broadcastError(intent, e.toString());
        }
        finally
        {
            // The connection is released whether the request finished, failed or was cancelled.
            if (connection != null)
            {
                connection.disconnect();
            }

            // Left only by a download that did not complete.
            partFile.delete();
        }
    }
}
