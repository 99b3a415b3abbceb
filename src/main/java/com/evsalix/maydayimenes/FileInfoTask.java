package com.evsalix.maydayimenes;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the details of a track file, local or on the web, from its uri. The result is null when
 * the track cannot be read.
 */
class FileInfoTask extends TrackInfoTask<String, String[]> {

	FileInfoTask(AsyncListener<String[]> listener) {
		super(listener);
	}

	@Override
	protected String[] doInBackground(String... params) {
		String uri = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri);
			}
			return readMetadata(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			release(retriever);
		}
	}

}
