/*
 * Callback through which a track-details lookup hands back its TrackInfo.
 */
package com.evsalix.maydayimenes;

interface TrackInfoCallback {

	/** trackInfo is null when nothing could be read. */
	void onTrackInfo(TrackInfo trackInfo);

}
