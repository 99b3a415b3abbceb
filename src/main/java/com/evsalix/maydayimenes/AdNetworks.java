/*
 * Ad network lookup that returns null for any activity passed in.
 */
package com.evsalix.maydayimenes;

import android.app.Activity;

/**
 * Stand-in: no ad network is built into this app, so none is ever found.
 */
final class AdNetworks {

	private AdNetworks() {
	}

	static Object find(Activity activity) {
		return null;
	}
}
