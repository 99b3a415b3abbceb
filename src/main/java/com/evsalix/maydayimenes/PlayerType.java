/*
 * Enum with a single constant, STREAM.
 */
package com.evsalix.maydayimenes;

enum PlayerType {
	STREAM
}
