/*
 * Base for AsyncTasks that look up track details. It passes each lifecycle step to one
 * AsyncListener together with the task itself, and offers static helpers that read and release a
 * MediaMetadataRetriever.
 */
package com.evsalix.maydayimenes;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Gathers a track's details off the main thread and hands them to its listener on the main
 * thread: onStart before, onEnd with the result, or onCancel once cancelled.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

	/**
	 * Passed with the task on every call, so a listener shared by several tasks can tell which one
	 * is reporting.
	 */
	private final AsyncListener<R> listener;

	TrackInfoTask(AsyncListener<R> listener) {
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		listener.onStart(this);
	}

	@Override
	protected void onPostExecute(R result) {
		listener.onEnd(result, this);
	}

	/**
	 * Called instead of onPostExecute once the task has been cancelled, with whatever
	 * doInBackground returned.
	 */
	@Override
	protected void onCancelled(R result) {
		listener.onCancel(result, this);
	}

	/**
	 * Answers {title, artist, album, year, description} of the retriever's source, the genre
	 * standing for the description, as the media carry no description of their own.
	 */
	static String[] readMetadata(MediaMetadataRetriever retriever) {
		// Each entry is null when the source lacks that key.
		return new String[]{
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)
		};
	}

	/**
	 * Logs the IOException that release declares, so callers can release in a finally block
	 * without handling it.
	 */
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
