/*
 * Immutable value holding the listener counts, status, bitrate and title read from a stream
 * server's report; the constructor sets every field once.
 */
package com.evsalix.maydayimenes;

/**
 * A live stream's statistics as its server reports them. empty() is the one instance that stands
 * for a stream with no statistics.
 */
final class PlaylistResult {

	/**
	 * All counts are zero and the title is empty; it is created once, so every empty() call
	 * returns this same object.
	 */
	private static final PlaylistResult EMPTY = new PlaylistResult(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	/** 0 when the server has no source, else 1. */
	final int streamStatus;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	/** In kbit/s. */
	final int bitrate;
	private final String streamTitle;

	/**
	 * Stores the values as given, with no range checks; ShoutcastInfoTask.parseStatistics passes
	 * them in the order they appear in the server's line.
	 */
	PlaylistResult(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String streamTitle) {
		this.currentListeners = currentListeners;
		this.streamStatus = streamStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.streamTitle = streamTitle;
	}

	static PlaylistResult empty() {
		return EMPTY;
	}

	String getStreamTitle() {
		return streamTitle;
	}

}
