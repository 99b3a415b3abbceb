/*
 * Background task that reads tag details of one bundled audio track through
 * MediaMetadataRetriever. It passes the descriptor's start offset and length, so only that asset's
 * bytes within the underlying file are read.
 */
package com.evsalix.maydayimenes;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled track's details from its AssetFileDescriptor, which it closes. The result is
 * null when the track cannot be read.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {

	AssetInfoTask(AsyncListener<String[]> listener) {
		super(listener);
	}

	@Override
	protected String[] doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor fd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return readMetadata(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			// The retriever and descriptor are released in finally, so they are closed on success
			// and failure alike.
			release(retriever);
			try {
				fd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
