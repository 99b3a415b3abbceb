/*
 * Mutable holder of a track's artist, album and year as text; each field stays null until it is
 * set.
 */
package com.evsalix.maydayimenes;

final class TrackInfo {

	String artist;
	String album;
	String year;

}
