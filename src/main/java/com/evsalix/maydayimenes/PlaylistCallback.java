/*
 * Receives the outcome of a playlist request: a PlaylistResult on success, or the playlist URL
 * with an integer result code on failure.
 */
package com.evsalix.maydayimenes;

interface PlaylistCallback {

	void onPlaylistResult(PlaylistResult playlistResult);

	void onPlaylistError(String playlistUrl, int resultCode);

}
